/*
 * Exercises the library's host-facing pieces under Robolectric, with a local HTTP server fed from
 * an in-memory map. Covered are issues, with their download progress, prices and cover freshness,
 * and the file proxy's paths, space checks and unzipping. Also covered are the bitmap manager's
 * sources, eviction and shared URL downloads, the HTTP client's threading, device ids, the
 * per-content key store, and an overlay that sees gestures before the reader. Setup gives the
 * storage folder plenty of free space and clears the static overloaded folder; tearDown clears it
 * again and stops any launched reader.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.utils.MozzoHttpClient;
import com.melvarex.mozzo.utils.MozzoUID;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MozzoHostCallsTest {

	/**
	 * The Robolectric application, used wherever the library asks for a context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		server = MozzoTestContent.serve(files);
		// 1048576 blocks in all, free and available, so space checks pass unless a test lowers
		// them.
		ShadowStatFs.registerStats(MozzoFileProxy.getDir(), 1 << 20, 1 << 20, 1 << 20);
		// overloadedDir is static, so it is reset before and after each test to keep one test's
		// folder from reaching the next.
		MozzoFileProxy.overloadedDir = null;
	}

	@After
	public void tearDown() {
		server.stop(0);
		MozzoFileProxy.overloadedDir = null;
		MozzoReaderLauncher.stop();
	}

	private String address() {
		// A full address with a scheme, unlike the bare host and port the reader's domain extra
		// takes.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Writes an 8 by 8 image in one colour to a temporary file and returns its bytes, ready to be
	 * served or compared.
	 */
	private static byte[] png(int color) throws Exception {
		File file = File.createTempFile("image", ".png");
		MozzoTestContent.writePng(file, 8, 8, color);
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void anIssueTakesItsFieldsAndItsJsonEntry() throws Exception {
		// The expected values fix how the constructor reads its arguments: this issue is owned,
		// has slide mode 1 and scroll mode on, and prints as its title followed by its bracketed
		// date.
		MozzoIssue issue = new MozzoIssue("Spring", "2026-03-01", "77", "monthly", "d", "1", false, 2.5f, "EUR", "p77", 2, "1", "3", "x", null);
		assertTrue(issue.owned);
		assertEquals(1, issue.slideMode);
		assertTrue(issue.scrollMode);
		assertEquals("Spring [2026-03-01]", issue.toString());
		// This second issue, built with other arguments, has scroll mode off.
		assertFalse(new MozzoIssue("Summer", "d", "78", "", "", "0", false, 0, "", "", 0, "", "2", "x", null).scrollMode);

		// The JSON array form takes the content id, title and date in that order.
		MozzoIssue fromJson = new MozzoIssue(new JSONArray("[\"79\",\"Autumn\",\"2026-09-01\"]"), "x");
		assertEquals("79", fromJson.contentId);
		assertEquals("Autumn [2026-09-01]", fromJson.toString());
		assertEquals("No selection", new MozzoIssue().toString());
	}

	@Test
	public void anIssueReportsItsDownloadAndItsPricesPerCurrency() {
		MozzoIssue issue = new MozzoIssue();
		// With no lengths set, the percent is exactly 0 rather than NaN.
		assertEquals(0, issue.getDownloadedPercent(), 0);
		issue.totalFileLength = 1000;
		issue.currentTotalLength = 250;
		issue.mzFileLength = 1000;
		issue.currentMZLength = 600;
		issue.nbPages = 4;
		// 250 of 1000 total bytes gives 0.25.
		assertEquals(0.25f, issue.getDownloadedPercent(), 0.0001f);
		// 600 of 1000 mz bytes over 4 pages is 2.4 pages, so the current page is the 3rd and 0.4
		// of it is loaded; at 1000 of 1000 the current page is the 4th.
		assertEquals(3, issue.getDownloadedMZCurrentPage());
		assertEquals(0.4f, issue.getDownloadedMZCurrentPagePercent(), 0.0001f);
		issue.currentMZLength = 1000;
		assertEquals(4, issue.getDownloadedMZCurrentPage());

		issue.addPrice("2.99", "EUR");
		issue.addPrice("3.49", "USD");
		// Prices are kept per currency; an unknown currency gives -1.
		assertEquals(3.49f, issue.getPriceForCcy("USD"), 0.0001f);
		assertEquals(-1, issue.getPriceForCcy("GBP"), 0);
	}

	@Test
	public void anIssueDownloadsItsCoverAndChecksItsFilesAgainstTheRemoteDate() throws Exception {
		files.put("/covers/80.png", png(Color.RED));
		// The cover is fetched from the given base address as "<contentId>.png". The remote date
		// is the epoch, so any local copy counts as newer.
		MozzoIssue issue = new MozzoIssue("Winter", "d", "80", "", "", "1", false, 0, "", "", 0, "", "", address() + "/covers/", new Date(0));
		final List<MozzoIssue> loaded = new ArrayList<MozzoIssue>();
		assertFalse(issue.checkCoverPresentAndUpToDate(context));

		// The listener has already run once when downloadCover returns, and the file is stored
		// under the proxy's folder byte for byte.
		issue.downloadCover(context, loaded::add);
		assertEquals(1, loaded.size());
		assertArrayEquals(files.get("/covers/80.png"), Files.readAllBytes(MozzoFileProxy.getFile("80.png").toPath()));
		// Against a remote date a minute in the future, the same local cover becomes stale.
		assertTrue(issue.checkCoverPresentAndUpToDate(context));
		issue.remoteCoverDateTime = new Date(System.currentTimeMillis() + 60000);
		assertFalse(issue.checkCoverPresentAndUpToDate(context));

		// With no 80.mz the issue is not on storage. With the file present but a newer remote date
		// it is still out of date, and with no remote date it counts as up to date.
		assertFalse(issue.isOnHDAndUpToDate(context));
		MozzoTestContent.writeText(MozzoFileProxy.getFile("80.mz"), "mz");
		assertFalse(issue.isOnHDAndUpToDate(context));
		issue.remoteCoverDateTime = null;
		assertTrue(issue.isOnHDAndUpToDate(context));

		// No cover is served for "81": downloadCover throws IOException and the listener is not
		// called again.
		issue.contentId = "81";
		try {
			issue.downloadCover(context, loaded::add);
			fail("a missing cover is an error");
		} catch (java.io.IOException expected) {
			assertEquals(1, loaded.size());
		}
	}

	@Test
	public void theFileProxyRootsFilesAtItsFolderMovesAndDeletesThem() throws Exception {
		// Files are rooted at external storage plus MOZZO_DIR, with an optional subfolder.
		// overloadedDir replaces MOZZO_DIR, and getDir creates the folder it returns.
		String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
		assertEquals(new File(storage + MozzoConsts.MOZZO_DIR + "/5/a.txt"), MozzoFileProxy.getFile("a.txt", "5"));
		MozzoFileProxy.overloadedDir = "/Other";
		assertEquals(new File(storage + "/Other/b.txt"), MozzoFileProxy.getFile("b.txt"));
		assertTrue(MozzoFileProxy.getDir("6").isDirectory());
		MozzoFileProxy.overloadedDir = null;

		// getFileWithDir roots a path directly under external storage. moveDirContents moves the
		// files and removes the emptied source folder.
		MozzoTestContent.writeText(MozzoFileProxy.getFileWithDir("/from", "c.txt"), "c");
		MozzoFileProxy.moveDirContents("/from", "/to");
		assertTrue(new File(storage + "/to/c.txt").exists());
		assertFalse(new File(storage + "/from").exists());

		// deleteTmpDir removes a nested temporary folder; calling it again on a folder that is
		// gone must not throw.
		MozzoTestContent.writeText(MozzoFileProxy.getFileInTempDir("tmp/sub", "d.txt"), "d");
		MozzoFileProxy.deleteTmpDir("tmp");
		assertFalse(new File(MozzoFileProxy.getDir(), "tmp").exists());
		// a folder that is gone already
		MozzoFileProxy.deleteTmpDir("tmp");
		File dir = MozzoFileProxy.getDir("gone/deep");
		MozzoTestContent.writeText(new File(dir, "e.txt"), "e");
		// deleteDir removes a folder together with its subfolders and files.
		MozzoFileProxy.deleteDir(MozzoFileProxy.getDir("gone"));
		assertFalse(new File(MozzoFileProxy.getDir(), "gone").exists());
	}

	@Test
	public void theFileProxyRefusesAFileLargerThanTheFreeSpace() throws Exception {
		// 100 blocks with 10 free and available. Taking a block as 4096 bytes, 40960 bytes are
		// accepted and one more byte throws MozzoNotEnoughSpaceException.
		ShadowStatFs.registerStats(MozzoFileProxy.getDir(), 100, 10, 10);
		assertNotNull(MozzoFileProxy.getFile("small.bin", 10 * 4096));
		try {
			MozzoFileProxy.getFile("big.bin", 10 * 4096 + 1);
			fail("not enough space");
		} catch (MozzoNotEnoughSpaceException expected) {
		}
	}

	@Test
	public void theFileProxyUnzipsNestedArchivesAndRefusesEntriesOutsideTheFolder() throws Exception {
		File inner = File.createTempFile("inner", ".zip");
		MozzoTestContent.writeZip(inner, "index.html", "<p>inner</p>");
		File archive = File.createTempFile("outer", ".zip");
		// writeZip takes name and content pairs: an explicit img/ folder entry, files in img and
		// in doc (which has no folder entry), a nested web.zip, and an entry whose path climbs out
		// of the destination.
		MozzoTestContent.writeZip(archive, "img/", "", "img/a.txt", "a", "doc/b.txt", "b", "web.zip", Files.readAllBytes(inner.toPath()), "../escape.txt", "x");
		ZipFile zip = new ZipFile(archive);
		File destination = MozzoFileProxy.getDir("zip1");

		MozzoFileProxy.unzipInDir(destination, zip);
		// The nested web.zip becomes a web folder and the archive itself is removed. The climbing
		// entry is not written beside the destination.
		MozzoFileProxy.unzipRecursive(destination);
		assertTrue(new File(destination, "img/a.txt").exists());
		assertTrue(new File(destination, "web/index.html").exists());
		assertFalse(new File(destination, "web.zip").exists());
		assertFalse(new File(destination.getParentFile(), "escape.txt").exists());

		// unzipInTempDir returns the created folder for a folder entry, the file for a file entry,
		// and null for an entry leaving the folder.
		assertEquals(new File(MozzoFileProxy.getDir(), "tmpzip/img"), MozzoFileProxy.unzipInTempDir("tmpzip", zip, zip.getEntry("img/")));
		assertTrue(MozzoFileProxy.unzipInTempDir("tmpzip", zip, zip.getEntry("img/a.txt")).exists());
		assertTrue(MozzoFileProxy.unzipInTempDir("tmpzip", zip, zip.getEntry("doc/b.txt")).exists());
		assertNull(MozzoFileProxy.unzipInTempDir("tmpzip", zip, zip.getEntry("../escape.txt")));
		zip.close();
	}

	private void budget(int bytes) {
		// Purges the cached bitmaps, then sets the budget and the free amount alike, so each test
		// starts empty with a known budget.
		MozzoBitmapManager.instance.purgeMZ_Zip();
		MozzoBitmapManager.instance.context = context;
		MozzoBitmapManager.instance.MAX_SIZE = bytes;
		MozzoBitmapManager.instance.available = bytes;
	}

	@Test
	public void theBitmapManagerLoadsFromEachSource() throws Exception {
		// 8 << 20 is 8388608 bytes, far more than these images need.
		budget(8 << 20);
		MozzoTestContent.writeMz(MozzoFileProxy.getFile("bm.mz"), 256, 256, new int[] {Color.RED}, false);
		MozzoMzFile mz = new MozzoMzFile("bm", "", "", "");
		mz.load(context);
		MozzoBitmapManager.instance.mzFile = mz;
		MozzoTestContent.writePng(MozzoFileProxy.getFile("pic.png", "bm"), 10, 20, Color.GREEN);
		MozzoTestContent.writePng(MozzoFileProxy.getFile("frame.png", "bm/arch"), 30, 40, Color.BLUE);
		MozzoTestContent.writePng(MozzoFileProxy.getFile("stored.png"), 5, 5, Color.YELLOW);

		// A tile is read at the page's hd_offset with the tile's size; the content's single page
		// is red.
		assertEquals(Color.RED, MozzoBitmapManager.instance.getFromMz(mz.getPage(0).hd_offset, mz.getPage(0).hd_tiles.get(0).size,
				mz.getPage(0).hd_tiles.get(0), null, false).bmp.getPixel(1, 1));
		assertEquals(Color.GREEN, MozzoBitmapManager.instance.getFromZip("pic.png").bmp.getPixel(1, 1));
		// The second argument names a subfolder of the content's folder; the reported width is the
		// image's own 30.
		assertEquals(30, MozzoBitmapManager.instance.getFromZip("frame.png", "arch").width);
		assertEquals(Color.YELLOW, MozzoBitmapManager.instance.getFromHD("stored.png").bmp.getPixel(1, 1));
		assertEquals(64, MozzoBitmapManager.instance.getFromResources(R.drawable.mozzo_close).width);
		mz.destroy();
	}

	@Test
	public void theBitmapManagerEvictsTheLeastRecentlyUsedUnlockedBitmapAndRefusesOneOverItsBudget() throws Exception {
		// 102400 bytes of budget. big.png is 400 pixels wide against 64 for the others.
		budget(100 * 1024);
		MozzoBitmapManager.instance.mzFile = new MozzoMzFile("budget", "", "", "");
		for (String name : new String[] {"a.png", "b.png", "c.png", "big.png"}) {
			MozzoTestContent.writePng(MozzoFileProxy.getFile(name, "budget"), name.equals("big.png") ? 400 : 64, 64, Color.GRAY);
		}
		MozzoBitmap a = MozzoBitmapManager.instance.getFromZip("a.png");
		MozzoBitmap b = MozzoBitmapManager.instance.getFromZip("b.png");
		MozzoBitmap c = MozzoBitmapManager.instance.getFromZip("c.png");
		// Bitmaps come back locked, and only unlocked ones may be evicted; c stays locked
		// throughout.
		a.lock = b.lock = false;
		// a is looked at again, twice: b becomes the least recently used
		MozzoBitmapManager.instance.getFromZip("a.png").lock = false;
		MozzoBitmapManager.instance.getFromZip("a.png").lock = false;

		// Asking for one byte more than is free evicts the least recently used unlocked bitmap, b,
		// and leaves a cached and reachable by name.
		MozzoBitmapManager.instance.freeUpSomeBmpSync(MozzoBitmapManager.instance.available + 1);
		assertNull(b.bmp);
		assertNotNull(a.bmp);
		assertSame(a, MozzoBitmapManager.instance.findFromZip("a.png"));
		a.lock = false;
		// With a unlocked again, it is now the only evictable bitmap, so it goes and the locked c
		// stays.
		MozzoBitmapManager.instance.freeUpSomeBmpSync(MozzoBitmapManager.instance.available + 1);
		assertNull(a.bmp);
		assertNotNull(c.bmp);
		try {
			// Only the locked c is left, so freeing throws and c keeps its pixels.
			MozzoBitmapManager.instance.freeUpSomeBmpSync(MozzoBitmapManager.instance.available + 1);
			fail("only a locked bitmap is left");
		} catch (Exception expected) {
			assertNotNull(c.bmp);
		}
		// An image the budget cannot hold gives null instead of a bitmap.
		assertNull(MozzoBitmapManager.instance.getFromZip("big.png"));
	}

	@Test
	public void everyListenerOfAUrlGetsTheOneBitmapDownloaded() throws Exception {
		budget(8 << 20);
		final byte[] image = png(Color.CYAN);
		// The 300 ms delay keeps the first download in flight while the second request arrives.
		server.createContext("/slow/", exchange -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, image.length);
			exchange.getResponseBody().write(image);
			exchange.close();
		});
		final List<MozzoBitmap> first = new ArrayList<MozzoBitmap>(), second = new ArrayList<MozzoBitmap>();
		String url = address() + "/slow/shared.png";

		// The first call has nothing cached yet, so it returns null and starts the download; the
		// second call joins it instead of starting another.
		assertNull(MozzoBitmapManager.instance.getBitmapFromURLAsync(url, first::add));
		MozzoBitmapManager.instance.getBitmapFromURLAsync(url, second::add);
		MozzoReaderLauncher.waitFor(() -> !first.isEmpty());

		assertEquals(1, first.size());
		// Both listeners get the same bitmap object, and the first gets it once. A later call
		// returns the cached bitmap directly.
		assertSame(first.get(0), second.get(0));
		assertEquals(Color.CYAN, first.get(0).bmp.getPixel(1, 1));
		assertSame(first.get(0), MozzoBitmapManager.instance.getBitmapFromURLAsync(url, first::add));
	}

	@Test
	public void aFailedUrlDownloadTellsItsListenersAndMayBeAskedForAgain() throws Exception {
		budget(8 << 20);
		final List<MozzoBitmap> answers = new ArrayList<MozzoBitmap>();
		String url = address() + "/later.png";
		files.put("/text.png", "not an image".getBytes());

		// /later.png is not served yet and /text.png is not an image, so each listener is told
		// with null.
		MozzoBitmapManager.instance.getBitmapFromURLAsync(url, answers::add);
		MozzoBitmapManager.instance.getBitmapFromURLAsync(address() + "/text.png", answers::add);
		MozzoReaderLauncher.waitFor(() -> answers.size() == 2);
		assertEquals(2, answers.size());
		assertNull(answers.get(0));
		assertNull(answers.get(1));

		// A failure is not remembered: once the image is served, the same address loads.
		files.put("/later.png", png(Color.CYAN));
		MozzoBitmapManager.instance.getBitmapFromURLAsync(url, answers::add);
		MozzoReaderLauncher.waitFor(() -> answers.size() == 3);
		assertEquals(Color.CYAN, answers.get(2).bmp.getPixel(1, 1));
	}

	@Test
	public void theHttpClientAnswersOnTheCallersHandlerOrOnItsOwnThreadAndReportsARefusedConnection() throws Exception {
		files.put("/ping", "pong".getBytes());
		final List<String> answers = new ArrayList<String>();
		final List<Thread> threads = new ArrayList<Thread>();

		// With true, the listener runs on the main looper's thread.
		MozzoHttpClient.sendRequest(new HttpGet(address() + "/ping"), (response, connexionError) -> {
			try {
				answers.add(EntityUtils.toString(response.getEntity()));
			} catch (Exception e) {
				answers.add(e.toString());
			}
			threads.add(Thread.currentThread());
		}, true);
		MozzoReaderLauncher.waitFor(() -> !answers.isEmpty());
		assertEquals("pong", answers.get(0));
		assertSame(Looper.getMainLooper().getThread(), threads.get(0));

		// Opening and then closing a socket gives a port that nothing listens on, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/ping";
		closed.close();
		// With false, the listener runs on another thread, and connexionError is true for the
		// refused connection.
		MozzoHttpClient.sendRequest(new HttpGet(refused), (response, connexionError) -> {
			answers.add("error " + connexionError);
			threads.add(Thread.currentThread());
		}, false);
		MozzoReaderLauncher.waitFor(() -> answers.size() > 1);
		assertEquals("error true", answers.get(1));
		assertFalse(Looper.getMainLooper().getThread() == threads.get(1));
	}

	@Test
	public void theDeviceIdsComeFromEachSource() {
		// Sets each source the id lookup reads: the secure ANDROID_ID, the phone-state permission
		// and the telephony device id.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

		assertEquals("a1b2c3", MozzoUID.get(context, MozzoUID.ANDROID_ID));
		assertEquals("356938035643809", MozzoUID.get(context, MozzoUID.TELEPHONY_ID));
		assertNotNull(MozzoUID.get(context, MozzoUID.WIFI_ID));
		assertNotNull(MozzoUID.get(context, MozzoUID.HIDDEN_SERIAL_ID));
		// The serial id is Build.SERIAL in upper case.
		assertEquals(android.os.Build.SERIAL.toUpperCase(), MozzoUID.get(context, MozzoUID.SERIAL_ID));
		// The library maps this particular ANDROID_ID value to an empty id.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("", MozzoUID.get(context, MozzoUID.ANDROID_ID));
		// the address every app gets on recent platforms is no device's id
		assertEquals("", MozzoUID.get(context, MozzoUID.WIFI_ID));
		// Without the phone-state permission the telephony id is empty.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		assertEquals("", MozzoUID.get(context, MozzoUID.TELEPHONY_ID));
	}

	@Test
	public void theKeyStoreKeepsValuesPerContentUntilReset() {
		// Values live per working directory: a key set under keysA is not visible under keysB.
		MozzoTextKeyManager.instance.setWorkingDirectory("keysA");
		MozzoTextKeyManager.instance.setValueForKey("name", "Ann", false);
		MozzoTextKeyManager.instance.setWorkingDirectory("keysB");
		assertNull(MozzoTextKeyManager.instance.getValueForKey("name"));
		MozzoTextKeyManager.instance.setValueForKey("name", "Bob", false);

		MozzoTextKeyManager.instance.setWorkingDirectory("keysA");
		assertEquals("Ann", MozzoTextKeyManager.instance.getValueForKey("name"));
		// resetData clears the current store, and switching back to keysA shows it stays cleared.
		MozzoTextKeyManager.instance.resetData();
		assertNull(MozzoTextKeyManager.instance.getValueForKey("name"));
		MozzoTextKeyManager.instance.setWorkingDirectory("keysA");
		assertNull(MozzoTextKeyManager.instance.getValueForKey("name"));

		// a store too large for its record is not saved, and what was saved stays
		MozzoTextKeyManager.instance.setValueForKey("name", "Cy", false);
		MozzoTextKeyManager.instance.setValueForKey("essay", "x".repeat(70000), false);
		// Switching to keysA reloads it from storage: the earlier short value is there, and the
		// oversized store was not written.
		MozzoTextKeyManager.instance.setWorkingDirectory("keysA");
		assertEquals("Cy", MozzoTextKeyManager.instance.getValueForKey("name"));
	}

	@Test
	public void aContentAlreadyOnStorageIsLoadedWithoutADownload() throws Exception {
		// An existing "here.mz" makes download report success at once with the same object,
		// without contacting the domain.
		MozzoTestContent.writeText(MozzoFileProxy.getFile("here.mz"), "mz");
		final List<MozzoMzFile> loaded = new ArrayList<MozzoMzFile>();
		MozzoMzFile mz = new MozzoMzFile("here", "127.0.0.1:1", "", "");
		// The listener has run before download returns, as the size check right after shows.
		mz.download(null, context, new com.melvarex.mozzo.data.MozzoMzLoadedListener() {
			public void onMzLoaded(MozzoMzFile loadedMz) {
				loaded.add(loadedMz);
			}

			public void onMzLoadError(boolean isKindleFire) {
			}
		}, false);

		assertEquals(1, loaded.size());
		assertSame(mz, loaded.get(0));
	}

	/** An overlay of the host's that records the gestures it sees and consumes swipes when told to. */
	static class Overlay implements MozzoCmptOverController {
		final View view;
		final Set<String> seen = new LinkedHashSet<String>();
		boolean consumeSwipes;
		boolean laidOut, measured;

		Overlay(Context context) {
			view = new View(context);
		}

		public void destroy() {}
		public void layout(MozzoReaderController controller) { view.layout(0, 0, 50, 50); laidOut = true; }
		public void measure(MozzoReaderController controller, int width, int height) { measured = true; }
		public View getView() { return view; }
		public boolean onScroll(float distanceX, float distanceY, float x1, float y1) { seen.add("scroll"); return false; }
		public boolean onSwipe(int direction, float velocityX, float velocityY, float x1, float y1) {
			// Records the direction, marked when the swipe moves left faster than 1000 and starts
			// at x 256.
			seen.add("swipe " + direction + (velocityX < -1000 && Math.abs(x1 - 256) < 1 ? " from the start point" : ""));
			return consumeSwipes;
		}
		public boolean onSingleTap(float x1, float y1) { seen.add("tap"); return false; }
		public boolean onDoubleTap(float x1, float y1) { seen.add("double tap"); return false; }
		/**
		 * A factor between 0.3 and 1 counts as a pinch; anything else is recorded as "scale?".
		 */
		public boolean onScale(float factor, float focusX, float focusY) { seen.add(factor < 1 && factor > 0.3 ? "pinch" : "scale?"); return false; }
	}

	@Test
	public void anExtraComponentSeesTheGesturesFirstAndCanStopAPageTurn() {
		MozzoReaderActivity activity = MozzoReaderLauncher.start(MozzoReaderActivityTest.intent(false));
		Overlay overlay = new Overlay(activity);
		// Adding the extra component makes its view a child of the controller, which measures and
		// lays it out on the next pass.
		activity.controller.addExtraComponent(overlay);
		MozzoReaderLauncher.idle(100);
		assertTrue(overlay.laidOut && overlay.measured);
		assertSame(activity.controller, overlay.view.getParent());

		MozzoReaderLauncher.tap(activity, 100, 100);
		MozzoReaderLauncher.pinch(activity, 160, 235, 0.5f);
		// While the overlay consumes swipes, a left swipe does not turn the page, which stays 0.
		overlay.consumeSwipes = true;
		MozzoReaderLauncher.swipe(activity, "left");
		assertEquals(0, activity.controller.magView.currentPage);
		// LinkedHashSet keeps the first-seen order and drops repeats, so the many scroll callbacks
		// of the swipe's drag appear once, before the swipe of direction 3.
		assertEquals("[tap, pinch, scroll, swipe 3 from the start point]", overlay.seen.toString());

		// Once removed, the view leaves the controller. A left swipe then turns to page 1, and the
		// overlay sees nothing more, keeping 4 entries.
		activity.controller.removeExtraComponent(overlay);
		assertNull(overlay.view.getParent());
		MozzoReaderLauncher.swipe(activity, "left");
		assertEquals(1, activity.controller.magView.currentPage);
		assertEquals(4, overlay.seen.size());
	}
}
