/*
 * Runs the reader activity under Robolectric against a local HTTP server that answers from an
 * in-memory map of paths to bytes. A complete download must unpack nested interactivity archives
 * and open the first page. A missing content, missing interactivities, a truncated response and
 * storage filling up mid-download must each show the matching dialog and leave no content opened
 * or stored.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MozzoDownloadTest {

	private HttpServer server;
	/**
	 * Paths the server answers, filled by each test before it starts the activity; a path left out
	 * is answered as missing.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	@Before
	public void setUp() throws Exception {
		server = MozzoTestContent.serve(files);
	}

	@After
	public void tearDown() {
		// HttpServer.stop(0) closes the server without waiting for open exchanges.
		MozzoReaderLauncher.stop();
		server.stop(0);
	}

	private String domain() {
		// Host and port with no scheme, the form the activity's "domain" extra takes; the port is
		// picked when the server starts.
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	public void downloadsUnpacksAndOpensAContent() throws Exception {
		File mz = File.createTempFile("dl1", ".mz");
		// A 256 by 512 content in two colours; the colour check below expects yellow on the first
		// page.
		MozzoTestContent.writeMz(mz, 256, 512, new int[] {Color.YELLOW, Color.CYAN}, false);
		files.put("/dl1.mz", Files.readAllBytes(mz.toPath()));
		File picto = File.createTempFile("picto", ".png");
		MozzoTestContent.writePng(picto, 32, 32, Color.MAGENTA);
		File quizZip = File.createTempFile("quiz", ".zip");
		MozzoTestContent.writeZip(quizZip, "index.html", "<html>quiz</html>", "css/style.css", "p {}");
		File zip = File.createTempFile("dl1_1", ".zip");
		// The archive holds published.json with one HTML5 component on page "000", its pictogram,
		// an image under img/ and a nested quiz.zip named by the component's "Zip" property.
		MozzoTestContent.writeZip(zip,
				"published.json", "{\"Pages\":{\"000\":{\"Components\":[{\"Type\":\"HTML5\",\"Name\":\"issuedl1_quiz\","
						+ "\"MainZone\":{\"X\":10,\"Y\":10,\"Width\":100,\"Height\":100},\"PictoName\":\"picto.png\",\"PictoX\":\"200\","
						+ "\"PictoY\":\"400\",\"PictoW\":\"32\",\"PictoH\":\"32\",\"PictoAngle\":\"0\",\"PictoMirrorX\":false,"
						+ "\"PictoMirrorY\":false,\"PictoEffect\":\"None\",\"Properties\":{\"Zip\":\"quiz.zip\"}}]}}}",
				"picto.png", Files.readAllBytes(picto.toPath()), "img/pic.png", Files.readAllBytes(picto.toPath()),
				"quiz.zip", Files.readAllBytes(quizZip.toPath()));
		files.put("/MozzoMagV2/Contents/Publics/dl1_1.zip", Files.readAllBytes(zip.toPath()));

		MozzoReaderActivity activity = MozzoReaderLauncher.start(MozzoReaderActivityTest.intent(true)
				.putExtra("contentId", "dl1").putExtra("domain", domain()));
		// The magazine view appears only after the .mz and the interactivities have both been
		// downloaded and unpacked.
		MozzoReaderLauncher.waitFor(() -> activity.controller.magView != null);

		// quiz.zip was expanded into a quiz folder inside the content's folder, its css subfolder
		// included.
		assertTrue(MozzoFileProxy.getFile("index.html", "dl1/quiz").exists());
		// entries in folders the zips hold no entry for
		assertTrue(MozzoFileProxy.getFile("style.css", "dl1/quiz/css").exists());
		assertTrue(MozzoFileProxy.getFile("pic.png", "dl1/img").exists());
		// the dialog showed how far the download went
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// A max of 100 with progress at 100 means the bar reached the end of the download.
		assertEquals(100, progress.getMax());
		assertEquals(100, progress.getProgress());
		assertNotNull(activity.controller.magView);
		// A point at mid-width, a tenth of the way down, shows the first page's colour.
		assertEquals(Color.YELLOW, MozzoReaderActivityTest.colorAt(activity, 0.5f, 0.1f));
		// Page 0 got exactly the one component declared in published.json.
		assertEquals(1, activity.controller.magView.mzFile.getPage(0).components.size());
	}

	private MozzoReaderActivity download(String contentId) {
		return MozzoReaderLauncher.start(MozzoReaderActivityTest.intent(true).putExtra("contentId", contentId).putExtra("domain", domain()));
	}

	@Test
	public void aContentWhoseInteractivitiesAreNotOnTheServerShowsTheDownloadDialogAndStaysClosed() throws Exception {
		File mz = File.createTempFile("dl3", ".mz");
		MozzoTestContent.writeMz(mz, 256, 512, new int[] {Color.YELLOW}, false);
		files.put("/dl3.mz", Files.readAllBytes(mz.toPath()));
		MozzoReaderActivity activity = download("dl3");
		// After the dialog appears, half a second of idling lets any late attempt to open run
		// before the checks.
		MozzoReaderLauncher.waitFor(() -> shadowOf(activity).getDialogById(MozzoConsts.DIAG_ERROR_DL_MZ) != null);
		MozzoReaderLauncher.idle(500);

		assertNotNull(shadowOf(activity).getDialogById(MozzoConsts.DIAG_ERROR_DL_MZ));
		// dl3_1.zip is never served, so nothing of it is stored.
		assertFalse(MozzoFileProxy.getFile("dl3_1.zip").exists());
		assertNull(activity.controller.magView);
	}

	@Test
	public void aDownloadCutShortLeavesNoContentBehind() {
		// The handler announces 10000 bytes, writes only 100 and stops the whole server, which
		// cuts the transfer short.
		server.createContext("/dl4.mz", exchange -> {
			exchange.sendResponseHeaders(200, 10000);
			exchange.getResponseBody().write(new byte[100]);
			exchange.getHttpContext().getServer().stop(0);
		});
		MozzoReaderActivity activity = download("dl4");
		MozzoReaderLauncher.waitFor(() -> shadowOf(activity).getDialogById(MozzoConsts.DIAG_ERROR_DL_MZ) != null);

		assertNotNull(shadowOf(activity).getDialogById(MozzoConsts.DIAG_ERROR_DL_MZ));
		// A partial dl4.mz must not stay behind: onCreate would find it on storage and open it
		// without downloading.
		assertFalse(MozzoFileProxy.getFile("dl4.mz").exists());
	}

	@Test
	public void aContentLargerThanTheFreeSpaceShowsItsDialog() throws Exception {
		server.createContext("/dl5.mz", exchange -> {
			try {
				// The delay lets the test change the storage stats after the request starts but
				// before any data arrives.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, 5000);
			exchange.getResponseBody().write(new byte[5000]);
			exchange.close();
		});
		MozzoReaderActivity activity = download("dl5");
		// the storage fills up while the server is answering
		ShadowStatFs.registerStats(MozzoFileProxy.getDir(), 100, 0, 0);
		MozzoReaderLauncher.waitFor(() -> shadowOf(activity).getDialogById(MozzoConsts.DIAG_NOT_ENOUGH_SPACE_MZ) != null);

		assertNotNull(shadowOf(activity).getDialogById(MozzoConsts.DIAG_NOT_ENOUGH_SPACE_MZ));
		assertFalse(MozzoFileProxy.getFile("dl5.mz").exists());
		assertNull(activity.controller.magView);
	}

	@Test
	public void aContentThatIsNotOnTheServerShowsTheDownloadDialog() {
		MozzoReaderActivity activity = MozzoReaderLauncher.start(MozzoReaderActivityTest.intent(true)
				.putExtra("contentId", "dl2").putExtra("domain", domain()));
		MozzoReaderLauncher.waitFor(() -> shadowOf(activity).getDialogById(MozzoConsts.DIAG_ERROR_DL_MZ) != null);

		assertNotNull(shadowOf(activity).getDialogById(MozzoConsts.DIAG_ERROR_DL_MZ));
		assertNull(activity.controller.magView);
	}
}
