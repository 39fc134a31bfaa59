/*
 * Drives MozzoReaderActivity end to end under Robolectric through MozzoReaderLauncher. Each test
 * builds an intent, starts and lays out the activity and plays touch gestures through
 * dispatchTouchEvent. It then checks the reader's page index, zoom or strip scroll, and the
 * colours drawn in the window. With no contentId the embedded sample is shown; other tests first
 * write their own content with MozzoTestContent. The launcher keeps the last started activity in a
 * static field, so tearDown destroys it, and a test that restarts under new qualifiers stops it
 * first.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;


import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MozzoReaderActivityTest {

	/**
	 * The three page colours equal MozzoTestContent.COLORS, and the sample's first pages must show
	 * them for these asserts to hold; BACKGROUND is the colour expected beside a page.
	 */
	static final int PAGE1 = 0xFFC0392B, PAGE2 = 0xFF27AE60, PAGE3 = 0xFF2980B9, BACKGROUND = 0xFF465064;

	/**
	 * slideMode is set on every intent, and tests that need contentId or scrollMode add them.
	 */
	static Intent intent(boolean slideMode) {
		return new Intent(RuntimeEnvironment.getApplication(), MozzoReaderActivity.class).putExtra("slideMode", slideMode);
	}

	/** The colour of the window at a fraction of its width and height. */
	static int colorAt(android.app.Activity activity, float x, float y) {
		Bitmap window = MozzoReaderLauncher.window(activity);
		// The fraction is scaled by the window bitmap's size and then cast, which truncates: 0.5
		// of a 320-pixel-wide window is pixel 160.
		return window.getPixel((int) (window.getWidth() * x), (int) (window.getHeight() * y));
	}

	@After
	public void tearDown() {
		// Without this the activity stays alive, because start only replaces the static reference.
		MozzoReaderLauncher.stop();
	}

	@Test
	public void showsTheEmbeddedSampleOverTheBackground() {
		MozzoReaderActivity activity = MozzoReaderLauncher.start(intent(true));

		// At a tenth of the height across the centre the page shows, while the window's left edge
		// at mid-height shows only background.
		assertEquals(PAGE1, colorAt(activity, 0.5f, 0.1f));
		assertEquals(BACKGROUND, colorAt(activity, 0, 0.5f));
	}

	@Test
	public void aLeftSwipeTurnsOnePageInSlideModeAndASpreadInLandscape() {
		MozzoReaderActivity activity = MozzoReaderLauncher.start(intent(true));
		MozzoReaderLauncher.swipe(activity, "left");
		assertEquals(1, activity.controller.magView.currentPage);
		assertEquals(PAGE2, colorAt(activity, 0.5f, 0.1f));
		// The reader logs under the tag MOZZO, and one message must name readPages together with
		// the new page index.
		assertTrue(ShadowLog.getLogsForTag("MOZZO").stream().anyMatch(log -> log.msg.contains("readPages") && log.msg.contains("currentPage=1")));
		MozzoReaderLauncher.stop();

		// Landscape applies to activities started from here on; the slide-mode activity was
		// stopped just above so that it is not left running.
		RuntimeEnvironment.setQualifiers("+land");
		activity = MozzoReaderLauncher.start(intent(false));
		// In landscape without slide mode, page 1 stands alone right of centre with background on
		// the left; one swipe shows pages 2 and 3 side by side.
		assertEquals(PAGE1, colorAt(activity, 0.6f, 0.1f));
		assertEquals(BACKGROUND, colorAt(activity, 0.4f, 0.1f));
		MozzoReaderLauncher.swipe(activity, "left");
		assertEquals(PAGE2, colorAt(activity, 0.4f, 0.1f));
		assertEquals(PAGE3, colorAt(activity, 0.6f, 0.1f));
	}

	@Test
	public void inScrollModeTheNextPageFollowsADragPastAnEighthOfThePageAndAShortDragSpringsBack() {
		MozzoReaderActivity activity = MozzoReaderLauncher.start(intent(false).putExtra("scrollMode", true));
		// Both drags start at the window centre and are held 200 ms before lifting, so neither is
		// a fling; the 20 px drag must leave page 0 shown.
		MozzoReaderLauncher.drag(activity, -20, 0);
		assertEquals(0, activity.controller.magView.currentPage);
		MozzoReaderLauncher.drag(activity, -120, 0);

		assertEquals(1, activity.controller.magView.currentPage);
		assertEquals(PAGE2, colorAt(activity, 0.5f, 0.1f));
	}

	@Test
	public void inScrollModeADragWhileZoomedPansTheSamePage() {
		MozzoReaderActivity activity = MozzoReaderLauncher.start(intent(false).putExtra("scrollMode", true));
		// The double tap at (160, 235) zooms in, and shiftX is read after it so that only the
		// drag's pan is measured.
		MozzoReaderLauncher.doubleTap(activity, 160, 235);
		MozzoMagView magView = activity.controller.magView;
		float shiftX = magView.shiftX;
		// This leftward drag is longer than the one that turned the page in the previous test, yet
		// while zoomed it must pan the same page.
		MozzoReaderLauncher.drag(activity, -250, 0);

		assertEquals(0, magView.currentPage);
		assertTrue(magView.shiftX < shiftX - 200);
	}

	@Test
	public void aPinchZoomsInAndBackOutThenSwipesTurnPagesAgain() {
		MozzoReaderActivity activity = MozzoReaderLauncher.start(intent(false));
		// Factor 2 spreads the fingers from 120 to 240 px on each side of (160, 235).
		MozzoReaderLauncher.pinch(activity, 160, 235, 2);
		assertTrue(activity.controller.magView.currentZoom > 1.5f);
		// Factor 0.5 starts at 120 / 0.5 = 240 px and closes to 120 px, which keeps the span above
		// Android's minimum; the zoom must then be exactly 1.
		MozzoReaderLauncher.pinch(activity, 160, 235, 0.5f);
		assertEquals(1, activity.controller.magView.currentZoom, 0);

		MozzoReaderLauncher.swipe(activity, "left");
		assertEquals(1, activity.controller.magView.currentPage);
	}

	@Test
	public void aTapOnAThumbnailOfTheStripShowsThatPageAndClosesTheStrip() {
		MozzoReaderActivity activity = MozzoReaderLauncher.start(intent(true));
		// The page button opens the thumbnail strip, and idling 1000 ms lets it appear before its
		// fields are read.
		activity.findViewById(MozzoConsts.RES_ID_PAGE_BUTTON).performClick();
		MozzoReaderLauncher.idle(1000);
		MozzoPagesNavigator strip = activity.controller.pageNav;
		assertNotNull(strip);

		// x assumes thumbnails pageH * 2 / 3 wide, each followed by interPage: index 2 starts at
		// interPage + 2 * (interPage + pageH * 2 / 3), plus 10 px inside it, minus the strip's
		// scroll shiftX. y lies half a thumbnail above the bottom margin.
		MozzoReaderLauncher.tap(activity, strip.interPage + 2 * (strip.interPage + strip.pageH * 2 / 3) + 10 - strip.shiftX,
				strip.getBottom() - strip.interPage - strip.pageH / 2);

		assertEquals(2, activity.controller.magView.currentPage);
		assertEquals(PAGE3, colorAt(activity, 0.5f, 0.1f));
		// Choosing a page also closes the strip, so the controller's reference goes back to null.
		assertNull(activity.controller.pageNav);
	}

	@Test
	public void inLandscapeTheStripOfAContentWithANavigationSchemeScrollsToItsLastSpread() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		// Twelve identical 256x384 pages with a 2:3 ratio, which pageNav.json groups into two
		// sections of six.
		int[] colors = new int[12];
		java.util.Arrays.fill(colors, PAGE2);
		MozzoTestContent.writeMz(MozzoFileProxy.getFile("strip.mz"), 256, 384, colors, false);
		MozzoTestContent.writeText(MozzoFileProxy.getFile("pageNav.json", "strip"),
				"{\"Scheme\":[[0,1,2,3,4,5],[6,7,8,9,10,11]],\"BlockedTransitions\":[],\"ButtonStyle\":0}");
		MozzoReaderActivity activity = MozzoReaderLauncher.start(intent(false).putExtra("contentId", "strip"));
		activity.findViewById(MozzoConsts.RES_ID_PAGE_BUTTON).performClick();
		MozzoReaderLauncher.idle(1000);
		MozzoPagesNavigator strip = activity.controller.pageNav;
		// Each drag starts 10 px from the strip's right edge and moves left by nearly its full
		// width, and two drags are made.
		MozzoReaderLauncher.drag(activity, strip.getWidth() - 10, strip.getBottom() - strip.interPage - strip.pageH / 2, -strip.getWidth() + 20, 0);
		MozzoReaderLauncher.drag(activity, strip.getWidth() - 10, strip.getBottom() - strip.interPage - strip.pageH / 2, -strip.getWidth() + 20, 0);

		// all twelve pages, as six spreads
		int pageW = (int) (256 / 384f * strip.pageH);
		// pageW turns the page ratio into a thumbnail width: for example, pageH 150 gives (int)
		// (0.667 * 150) = 100.
		assertEquals(14 * pageW + 6 * strip.interPage - strip.getWidth(), strip.shiftX);
	}

	@Test
	public void aCorruptContentIsDeletedAndItsDialogShows() throws Exception {
		File mz = MozzoFileProxy.getFile("corrupt.mz");
		// Plain text under the .mz name cannot load, so the reader must delete the file, show
		// DIAG_ERROR_LOAD_MZ and build no magView.
		MozzoTestContent.writeText(mz, "not an mz file");

		MozzoReaderActivity activity = MozzoReaderLauncher.start(intent(true).putExtra("contentId", "corrupt"));

		assertFalse(mz.exists());
		assertNotNull(shadowOf(activity).getDialogById(MozzoConsts.DIAG_ERROR_LOAD_MZ));
		assertNull(activity.controller.magView);
	}

	@Test
	public void aContentWhosePagesCannotBeDecodedShowsTheInitDialog() throws Exception {
		File mz = MozzoFileProxy.getFile("blank.mz");
		// A 256x256 page gives one tile, so the index holds three sizes: the tile, the full page
		// and the mini thumbnail.
		MozzoTestContent.writeMz(mz, 256, 256, new int[] {PAGE1}, false);
		RandomAccessFile file = new RandomAccessFile(mz, "rw");
		// the images after the header and the index become zeros
		file.seek(20 + 3 * 4);
		// Writing length - 32 zeros from offset 32 ends exactly at the end of the file, so the
		// 20-byte header and 12-byte index stay readable while no image can be decoded.
		file.write(new byte[(int) file.length() - 32]);
		file.close();

		MozzoReaderActivity activity = MozzoReaderLauncher.start(intent(true).putExtra("contentId", "blank"));

		assertNotNull(shadowOf(activity).getDialogById(MozzoConsts.ERROR_INIT_MAG));
	}
}
