/*
 * Tests the reader's media components end to end. Each test writes a one-page content whose
 * component sits over ZONE, opens it, taps the zone and inspects the single activated component
 * through Robolectric shadows, rendered bitmaps or the intents it starts. Fullscreen activities
 * are then built from the captured intent to check their own loading, gestures and closing.
 * MozzoRealVideoView.instance is cleared in setUp and the reader is stopped in tearDown, so a test
 * does not see views from the previous one.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenDiapo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenRealVideo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenVideo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenWeb;
import com.melvarex.mozzo.views.MozzoAudioView;
import com.melvarex.mozzo.views.MozzoDiapoView;
import com.melvarex.mozzo.views.MozzoIACView;
import com.melvarex.mozzo.views.MozzoRealVideoView;
import com.melvarex.mozzo.views.MozzoTooltipView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MozzoMediaComponentsTest {

	/**
	 * In page coordinates the zone spans X 40 to 472 and Y 150 to 600, and the tap helpers aim at
	 * its middle.
	 */
	static final String ZONE = "{\"X\":40,\"Y\":150,\"Width\":432,\"Height\":450}";

	@Before
	public void setUp() {
		MozzoRealVideoView.instance = null;
	}

	@After
	public void tearDown() {
		MozzoReaderLauncher.stop();
	}

	/** Opens a content whose first page holds one component over ZONE, in slide mode. */
	static MozzoReaderActivity open(String id, String type, String properties) throws Exception {
		MozzoTestContent.writeContent(id, "{\"000\":{\"Components\":[" + MozzoTestContent.component(id, type, "c", ZONE, properties) + "]}}");
		return MozzoReaderLauncher.start(MozzoReaderActivityTest.intent(true).putExtra("contentId", id));
	}

	/** A tap in the middle of ZONE. */
	static void tapZone(MozzoReaderActivity activity) {
		// The zone's centre is 40 + 432 / 2 = 256 across and 150 + 450 / 2 = 375 down.
		MozzoReaderLauncher.tapPage(activity, 256, 375);
	}

	static MozzoIACView opened(MozzoReaderActivity activity) {
		// Fails the test unless exactly one component is active, so a tap that opened nothing or
		// opened two is caught here.
		assertEquals(1, activity.controller.magView.activatedComponent.size());
		return activity.controller.magView.activatedComponent.get(0);
	}

	static Bitmap drawn(View view) {
		// The bitmap takes the view's current size, so the view must already be laid out with a
		// non-zero width and height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static int colorOf(View view, float x, float y) {
		// Positions are fractions of the view's size, truncated to whole pixels; for example, 0.5
		// of a 432-pixel width reads column 216.
		return drawn(view).getPixel((int) (view.getWidth() * x), (int) (view.getHeight() * y));
	}

	static File contentFile(String id, String name) {
		// The file name comes first and the content id second, matching MozzoFileProxy.getFile's
		// argument order.
		return MozzoFileProxy.getFile(name, id);
	}

	static String lastUrl(MozzoIACView view) {
		return shadowOf((WebView) view).getLastLoadedUrl();
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void aTextShowsItsBodyInItsZone() throws Exception {
		MozzoReaderActivity activity = open("txt", "Text", "{\"Body\":\"<p style='color:#336699'>Hello reader, 100%</p>\"}");
		tapZone(activity);

		// loaded as is, not as a data URL where '#' and '%' are URL syntax
		assertEquals("<p style='color:#336699'>Hello reader, 100%</p>", shadowOf((WebView) opened(activity)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void aWebComponentOpensItsPageWithItsKeysAndAppliesTheRulesOfItsLinks() throws Exception {
		MozzoReaderActivity activity = open("web", "Web", "{\"URL\":\"page.html\",\"Keys\":[\"who\"],\"EmbedRules\":true}");
		// The key is set after the reader opens but before the tap, and the expected URL shows its
		// value appended as the query ?who=ann.
		MozzoTextKeyManager.instance.setValueForKey("who", "ann", true);
		tapZone(activity);
		WebView web = (WebView) opened(activity);

		assertEquals("file://" + contentFile("web", "page.html").getAbsolutePath() + "?who=ann", lastUrl((MozzoIACView) web));
		// The override returns true for the mozzorules scheme, and the rule's Value is expected to
		// come out as the latest toast.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mozzorules://[{\"RuleType\":7,\"Value\":\"from the page\"}]"));
		assertEquals("from the page", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aWebComponentOpensAnArchiveAsItsIndexAndAnAddressAsIs() throws Exception {
		MozzoReaderActivity activity = open("webzip", "Web", "{\"URL\":\"site.zip\"}");
		tapZone(activity);
		// An archive named site.zip is expected to open as index.html inside the folder
		// webzip/site.
		assertEquals("file://" + MozzoFileProxy.getDir("webzip/site").getAbsolutePath() + "/index.html", lastUrl(opened(activity)));
		// The first reader is stopped before a second content is opened within the same test.
		MozzoReaderLauncher.stop();

		activity = open("webhttp", "Web", "{\"URL\":\"http://127.0.0.1/news.html\"}");
		tapZone(activity);
		assertEquals("http://127.0.0.1/news.html", lastUrl(opened(activity)));
	}

	@Test
	public void aWebComponentWithNoUrlOpensTheContentFolder() throws Exception {
		MozzoReaderActivity activity = open("nourl", "Web", "{}");
		tapZone(activity);

		// With no URL property, the expected address is the content folder itself, with no file
		// name.
		assertEquals("file://" + MozzoFileProxy.getDir("nourl").getAbsolutePath(), lastUrl(opened(activity)));
	}

	static String fullscreenButton(String id, String linkedType, String linkedProperties) {
		// The button's properties carry the component it opens as a nested component at 300,300
		// sized 100 by 100, so tapping the button in ZONE reaches the linked one.
		return "{\"Fullscreen\":\"true\",\"Fullpage\":\"false\",\"LinkedComponent\":"
				+ MozzoTestContent.component(id, linkedType, "linked", "{\"X\":300,\"Y\":300,\"Width\":100,\"Height\":100}", linkedProperties) + "}";
	}

	@Test
	public void aFullscreenWebButtonStartsTheFullscreenPageWhichClosesOnItsButton() throws Exception {
		MozzoReaderActivity activity = open("webfs", "Button", fullscreenButton("webfs", "Web", "{\"URL\":\"http://127.0.0.1/big.html\"}"));
		tapZone(activity);
		Intent intent = nextStarted(activity);
		assertEquals(MozzoFullscreenWeb.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://127.0.0.1/big.html", intent.getStringExtra("url"));

		// The fullscreen activity is built from the intent the reader tried to start, so it
		// receives the same url extra.
		ActivityController<MozzoFullscreenWeb> fullscreen = Robolectric.buildActivity(MozzoFullscreenWeb.class, intent).setup();
		WebView web = (WebView) fullscreen.get().findViewById(MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW);
		assertEquals("http://127.0.0.1/big.html", shadowOf(web).getLastLoadedUrl());
		fullscreen.get().findViewById(MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW_CLOSE_BUTTON).performClick();
		assertTrue(fullscreen.get().isFinishing());
	}

	@Test
	public void aFullscreenWebButtonOpensAPageOfTheContent() throws Exception {
		MozzoReaderActivity activity = open("webfsl", "Button", fullscreenButton("webfsl", "Web", "{\"URL\":\"page.html\"}"));
		tapZone(activity);

		// A relative URL is expected to be turned into a file URL under the content's folder
		// before it is handed over.
		assertEquals("file://" + contentFile("webfsl", "page.html").getAbsolutePath(), nextStarted(activity).getStringExtra("url"));
	}

	@Test
	public void aFullscreenMailtoButtonOpensASendChooser() throws Exception {
		MozzoReaderActivity activity = open("mail", "Button", fullscreenButton("mail", "Web", "{\"URL\":\"mailto:desk@example.org\"}"));
		tapZone(activity);
		Intent chooser = nextStarted(activity);

		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The mailto address is expected as the first entry of EXTRA_EMAIL in the send intent
		// wrapped by the chooser.
		assertEquals("desk@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void anHtml5ComponentOpensTheIndexOfItsArchiveWithItsKeys() throws Exception {
		MozzoReaderActivity activity = open("h5", "HTML5", "{\"Zip\":\"quiz.zip\",\"Keys\":[\"score\"]}");
		MozzoTextKeyManager.instance.setValueForKey("score", "7", true);
		tapZone(activity);

		// The archive quiz.zip maps to the folder h5/quiz, and the key is added as the query
		// ?score=7.
		assertEquals("file://" + MozzoFileProxy.getDir("h5/quiz").getAbsolutePath() + "/index.html?score=7", lastUrl(opened(activity)));
	}

	@Test
	public void anHtml5ComponentWithoutArchiveOpensTheContentIndexAndOutlivesALoadError() throws Exception {
		MozzoReaderActivity activity = open("h5none", "HTML5", "{}");
		tapZone(activity);
		WebView web = (WebView) opened(activity);
		assertEquals("file://" + MozzoFileProxy.getDir("h5none").getAbsolutePath() + "/index.html", lastUrl((MozzoIACView) web));

		// A load error is fed straight into the page's WebViewClient, and the component must still
		// be the active one afterwards.
		shadowOf(web).getWebViewClient().onReceivedError(web, -6, "connection refused", lastUrl((MozzoIACView) web));
		// the reader goes on, with the page open
		assertEquals(web, opened(activity));
	}

	@Test
	public void aYouTubeVideoPlaysInItsPlayerAndGoesFullscreenInTheYouTubeApp() throws Exception {
		MozzoReaderActivity activity = open("yt", "Video", "{\"Platform\":\"YouTube\",\"Link\":\"http://www.youtube.com/watch?v=abcDEF&t=1\"}");
		tapZone(activity);
		// Only the video id is kept from the watch link, so the t parameter is dropped and
		// autoplay=1 is added.
		assertEquals("http://www.youtube.com/embed/abcDEF?autoplay=1", lastUrl(opened(activity)));

		// A second tap on the already open video takes it fullscreen instead of closing it.
		tapZone(activity);
		Intent intent = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("vnd.youtube://abcDEF"), intent.getData());
	}

	@Test
	public void anotherWebPlayerGoesFullscreenInTheFullscreenVideoActivity() throws Exception {
		MozzoReaderActivity activity = open("dm", "Video", "{\"Platform\":\"DailyMotion\",\"Link\":\"http://127.0.0.1/embed/x1\"}");
		tapZone(activity);
		// For this platform the link is kept and the html, fullscreen and autoPlay parameters are
		// appended.
		assertEquals("http://127.0.0.1/embed/x1?html=1&fullscreen=1&autoPlay=1", lastUrl(opened(activity)));

		tapZone(activity);
		Intent intent = nextStarted(activity);
		assertEquals(MozzoFullscreenVideo.class.getName(), intent.getComponent().getClassName());

		// the fullscreen page pauses, resumes and goes with its activity
		ActivityController<MozzoFullscreenVideo> fullscreen = Robolectric.buildActivity(MozzoFullscreenVideo.class, intent).setup();
		// The fullscreen player has no known id, so the decor view tree is searched for its
		// WebView.
		WebView player = webViewIn(fullscreen.get().getWindow().getDecorView());
		assertEquals("http://127.0.0.1/embed/x1?html=1&fullscreen=1&autoPlay=1", shadowOf(player).getLastLoadedUrl());
		fullscreen.pause();
		assertTrue(shadowOf(player).wasOnPauseCalled());
		fullscreen.resume();
		assertTrue(shadowOf(player).wasOnResumeCalled());
		// a native video handed over by the page is shown
		FrameLayout frame = new FrameLayout(fullscreen.get());
		VideoView video = new VideoView(fullscreen.get());
		frame.addView(video);
		// The VideoView is made the frame's focused child before the frame is handed to
		// onShowCustomView.
		frame.requestChildFocus(video, video);
		shadowOf(player).getWebChromeClient().onShowCustomView(frame, () -> { });
		assertNotNull(video.getParent());
		// Destroying the activity must also destroy its WebView.
		fullscreen.pause().stop().destroy();
		assertTrue(shadowOf(player).wasDestroyCalled());
	}

	/**
	 * Depth-first search that returns the first WebView found or null; a view that is neither a
	 * WebView nor a ViewGroup ends its branch.
	 */
	static WebView webViewIn(View view) {
		if (view instanceof WebView) return (WebView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void aBrightCoveVideoGivesItsPlayerTheSizeItIsShownAt() throws Exception {
		MozzoReaderActivity activity = open("bc", "Video", "{\"Platform\":\"BrightCove\",\"Link\":\"v1\",\"BrightCoveID\":\"p1\",\"BrightCoveKey\":\"k1\"}");
		tapZone(activity);
		// in its zone, the player gets the zone's size
		MozzoIACView inPage = opened(activity);
		// The zone width of 432 is scaled by the page ratio and truncated; for example, a ratio of
		// 0.75 gives 324.
		int width = (int) (432 * activity.controller.magView.m_wRatioForPicto);
		assertTrue(shadowOf((WebView) inPage).getLastLoadData().data.contains("name=\"width\" value=\"" + width + "\""));
		tapZone(activity);
		MozzoFullscreenVideo fullscreen = Robolectric.buildActivity(MozzoFullscreenVideo.class, nextStarted(activity)).setup().get();

		String page = shadowOf(webViewIn(fullscreen.getWindow().getDecorView())).getLastLoadData().data;
		// In fullscreen the expected player width is the display's width in pixels, not the zone's
		// width.
		assertTrue(page.contains("name=\"width\" value=\"" + fullscreen.getResources().getDisplayMetrics().widthPixels + "\""));
	}

	@Test
	public void aFullscreenActivityRestartedWithoutItsComponentCloses() {
		// Clearing the static components gives each activity nothing to show, as when it is
		// restarted on its own; each one must then finish.
		MozzoFullscreenRealVideo.component = null;
		MozzoFullscreenVideo.component = null;
		MozzoFullscreenDiapo.component = null;

		assertTrue(Robolectric.buildActivity(MozzoFullscreenRealVideo.class).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(MozzoFullscreenVideo.class).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(MozzoFullscreenDiapo.class).setup().get().isFinishing());
	}

	@Test
	public void anExplicitVideoPlaysInlineAndADoubleTapTakesItFullscreen() throws Exception {
		MozzoReaderActivity activity = open("ex", "Video", "{\"Platform\":\"Explicit\",\"Link\":\"http://127.0.0.1/clip.mp4\"}");
		tapZone(activity);
		// The Explicit link is expected to go to the VideoView unchanged.
		assertEquals("http://127.0.0.1/clip.mp4", shadowOf(MozzoRealVideoView.instance.video).getVideoURIString());

		// This is the same zone centre that tapZone uses, taken as the two coordinates doubleTap
		// needs.
		float[] point = MozzoReaderLauncher.pagePoint(activity, 256, 375);
		MozzoReaderLauncher.doubleTap(activity, point[0], point[1]);
		assertEquals(MozzoFullscreenRealVideo.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void anExplicitVideoOpenedInANewReaderBelongsToIt() throws Exception {
		MozzoReaderActivity activity = open("ex2", "Video", "{\"Platform\":\"Explicit\",\"Link\":\"http://127.0.0.1/clip.mp4\"}");
		tapZone(activity);
		MozzoReaderLauncher.stop();

		activity = MozzoReaderLauncher.start(MozzoReaderActivityTest.intent(true).putExtra("contentId", "ex2"));
		tapZone(activity);
		// After a stop and a restart, the static instance must be rebuilt for the new activity
		// rather than keep the stopped one's context.
		assertEquals(activity, MozzoRealVideoView.instance.getContext());
		assertEquals(MozzoRealVideoView.instance, opened(activity));
	}

	@Test
	public void anAudioComponentPlaysItsFileAndASecondTapStopsIt() throws Exception {
		File sound = contentFile("au", "sound.mp3");
		// An empty file is enough, because the shadow player takes its data from the media info
		// registered next.
		new FileOutputStream(sound).close();
		// ShadowMediaPlayer needs media info registered for a data source before it can prepare
		// it; here the duration is 5000 ms and the preparation delay is 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		MozzoReaderActivity activity = open("au", "Audio", "{\"URL\":\"sound.mp3\",\"Volume\":50}");
		tapZone(activity);
		MozzoAudioView audio = (MozzoAudioView) opened(activity);

		assertEquals(DataSource.toDataSource(sound.getAbsolutePath()), shadowOf(audio.player).getDataSource());
		assertTrue(audio.player.isPlaying());
		tapZone(activity);
		assertTrue(activity.controller.magView.activatedComponent.isEmpty());
		// Closing the component releases its player and sets the field to null.
		assertNull(audio.player);
	}

	@Test
	public void aSlideshowTurnsPicturesInPageAndFullscreen() throws Exception {
		MozzoTestContent.writePng(contentFile("dp", "one.png"), 64, 64, Color.RED);
		MozzoTestContent.writePng(contentFile("dp", "two.png"), 64, 64, Color.BLUE);
		MozzoTestContent.writePng(contentFile("dp", "three.png"), 64, 64, Color.GREEN);
		MozzoReaderActivity activity = open("dp", "Diapo",
				"{\"Pictures\":[\"one.png\",\"two.png\",\"three.png\"],\"Credits\":[\"\",\"Photo: Ann\",\"\"],\"ScaleType\":\"Scale\",\"AlignType\":\"Center\"}");
		tapZone(activity);
		View diapo = (View) opened(activity);
		// The first picture is red, so the view's centre shows red until the slideshow is turned.
		assertEquals(Color.RED, colorOf(diapo, 0.5f, 0.5f));

		MozzoReaderLauncher.swipe(activity, "left");
		assertEquals(Color.BLUE, colorOf(diapo, 0.5f, 0.5f));

		float[] point = MozzoReaderLauncher.pagePoint(activity, 256, 375);
		// After the swipe the second picture is current, and the fullscreen view is expected to
		// start on that same blue picture.
		MozzoReaderLauncher.doubleTap(activity, point[0], point[1]);
		Intent intent = nextStarted(activity);
		assertEquals(MozzoFullscreenDiapo.class.getName(), intent.getComponent().getClassName());
		ActivityController<MozzoFullscreenDiapo> fullscreen = Robolectric.buildActivity(MozzoFullscreenDiapo.class, intent).setup();
		// Lets the fullscreen activity's posted work and drawing run before pixels are read.
		MozzoReaderLauncher.idle(500);
		assertEquals(Color.BLUE, MozzoReaderActivityTest.colorAt(fullscreen.get(), 0.5f, 0.5f));
		// the credit's white text is drawn on a dark window
		assertEquals(Color.BLACK, MozzoReaderActivityTest.colorAt(fullscreen.get(), 0.01f, 0.99f));
		MozzoReaderLauncher.swipe(fullscreen.get(), "left");
		assertEquals(Color.GREEN, MozzoReaderActivityTest.colorAt(fullscreen.get(), 0.5f, 0.5f));
		// A double tap inside the fullscreen window closes it.
		MozzoReaderLauncher.doubleTap(fullscreen.get(), 160, 235);
		assertTrue(fullscreen.get().isFinishing());
	}

	@Test
	public void aFullscreenCreditWiderThanTheWindowShowsWhole() throws Exception {
		MozzoTestContent.writePng(contentFile("cr", "one.png"), 64, 64, Color.RED);
		// only the credit's end is ink, so it shows when the credit is scaled to fit
		MozzoReaderActivity activity = open("cr", "Diapo",
				"{\"Pictures\":[\"one.png\"],\"Credits\":[\"" + " ".repeat(200) + "WW\"],\"ScaleType\":\"Scale\",\"AlignType\":\"Center\"}");
		tapZone(activity);
		float[] point = MozzoReaderLauncher.pagePoint(activity, 256, 375);
		MozzoReaderLauncher.doubleTap(activity, point[0], point[1]);
		Activity fullscreen = Robolectric.buildActivity(MozzoFullscreenDiapo.class, nextStarted(activity)).setup().get();
		MozzoReaderLauncher.idle(500);

		Bitmap window = MozzoReaderLauncher.window(fullscreen);
		int ink = 0;
		// Scans the right tenth of the window from 20 to 7 pixels above its bottom; a pixel counts
		// as ink when its red channel exceeds 128, which white text meets and a black background
		// does not.
		for (int x = window.getWidth() * 9 / 10; x < window.getWidth(); x++) {
			for (int y = window.getHeight() - 20; y < window.getHeight() - 6; y++) {
				if (Color.red(window.getPixel(x, y)) > 128) ink++;
			}
		}
		assertTrue(ink > 0);
	}

	@Test
	public void aSlideshowWhosePictureIsMissingShowsItsBackground() throws Exception {
		MozzoReaderActivity activity = open("dpmiss", "Diapo",
				"{\"Pictures\":[\"gone.png\"],\"Credits\":[\"\"],\"ScaleType\":\"Scale\",\"AlignType\":\"Center\"}");
		tapZone(activity);
		View diapo = (View) opened(activity);

		// With no picture decoded, the view's background shows at the centre.
		assertEquals(Color.BLACK, colorOf(diapo, 0.5f, 0.5f));
	}

	@Test
	public void aSlideshowDrawsOnWhenItsNextPictureOrItsForegroundCannotBeDecoded() throws Exception {
		MozzoTestContent.writePng(contentFile("dpbad", "one.png"), 64, 64, Color.RED);
		MozzoTestContent.writeText(contentFile("dpbad", "bad.png"), "not an image");
		String diapo = MozzoTestContent.component("dpbad", "Diapo", "c", ZONE,
				"{\"Pictures\":[\"one.png\",\"bad.png\"],\"Credits\":[\"\",\"\"],\"ScaleType\":\"Scale\",\"AlignType\":\"Center\"}");
		// Drops the component's closing brace and appends a ForegroundImage property that points
		// at the undecodable file.
		diapo = diapo.substring(0, diapo.length() - 1) + ",\"ForegroundImage\":\"bad.png\"}";
		MozzoTestContent.writeContent("dpbad", "{\"000\":{\"Components\":[" + diapo + "]}}");
		MozzoReaderActivity activity = MozzoReaderLauncher.start(MozzoReaderActivityTest.intent(true).putExtra("contentId", "dpbad"));
		tapZone(activity);
		MozzoDiapoView view = (MozzoDiapoView) opened(activity);
		assertEquals(Color.RED, colorOf(view, 0.5f, 0.5f));

		// half way to the next picture
		view.onScroll(view.getWidth() / 2f, 0, 0, 0);
		assertEquals(Color.RED, colorOf(view, 0.25f, 0.5f));
	}

	@Test
	public void anAspectFillSlideshowCoversItsZoneWithANarrowPicture() throws Exception {
		MozzoTestContent.writePng(contentFile("fill", "tall.png"), 20, 200, Color.RED);
		MozzoReaderActivity activity = open("fill", "Diapo",
				"{\"Pictures\":[\"tall.png\"],\"Credits\":[\"\"],\"ScaleType\":\"Aspect fill\",\"AlignType\":\"Center\"}");
		tapZone(activity);

		// The picture is 20 by 200 pixels; aspect fill must scale it until it also covers the
		// zone's width, so a point 5% from the left edge is red.
		assertEquals(Color.RED, colorOf((View) opened(activity), 0.05f, 0.5f));
	}

	/** An image whose left half is red and right half blue. */
	static void writeHalves(File file, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		// The blue rectangle covers from half the width to the full width; for a 600-pixel image
		// that is columns 300 to 599.
		canvas.drawRect(width / 2, 0, width, height, blue);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void aPanoramaShowsItsImageAndADragPansIt() throws Exception {
		writeHalves(contentFile("pano", "pano.png"), 600, 400);
		MozzoReaderActivity activity = open("pano", "Panorama", "{\"Image\":\"pano.png\"}");
		tapZone(activity);
		View pano = (View) opened(activity);
		assertEquals(Color.RED, colorOf(pano, 0.5f, 0.5f));

		// A 120-pixel drag to the left brings the blue half under the view's centre.
		MozzoReaderLauncher.drag(activity, -120, 0);
		assertEquals(Color.BLUE, colorOf(pano, 0.5f, 0.5f));
	}

	@Test
	public void aPanoramaLooksTheSameOneTurnFurther() throws Exception {
		writeHalves(contentFile("turn", "pano.png"), 600, 400);
		MozzoReaderActivity activity = open("turn", "Panorama", "{\"Image\":\"pano.png\"}");
		tapZone(activity);
		MozzoIACView pano = opened(activity);
		// onScroll moves the image by the square of the drag over 20
		pano.onScroll((float) Math.sqrt(300 / 0.05f), 0, 0, 0);
		Bitmap before = drawn((View) pano);

		// One turn is the 600-pixel image width scaled by the view's width over the zone's 432;
		// for a 432-pixel view it is 600.
		float turn = 600 * ((View) pano).getWidth() / 432f;
		pano.onScroll((float) Math.sqrt(turn / 0.05f), 0, 0, 0);
		Bitmap after = drawn((View) pano);
		// Samples columns at roughly 10%, 30%, 50%, 70% and 90% of the width along the middle row.
		for (float x = 0.1f; x < 1; x += 0.2f) {
			int at = (int) (before.getWidth() * x);
			assertEquals(before.getPixel(at, before.getHeight() / 2), after.getPixel(at, after.getHeight() / 2));
		}
	}

	@Test
	public void aThreeDObjectShowsItsFramesAndADragTurnsIt() throws Exception {
		// The frames go in obj/turn, the folder the archive turn.zip is expected to map to; they
		// are numbered 1, 2 and 10.
		MozzoTestContent.writePng(MozzoFileProxy.getFile("im-1.png", "obj/turn"), 40, 40, Color.RED);
		MozzoTestContent.writePng(MozzoFileProxy.getFile("im-2.png", "obj/turn"), 40, 40, Color.GREEN);
		MozzoTestContent.writePng(MozzoFileProxy.getFile("im-10.png", "obj/turn"), 40, 40, Color.BLUE);
		MozzoReaderActivity activity = open("obj", "3DObj", "{\"Zip\":\"turn.zip\"}");
		tapZone(activity);
		View object = (View) opened(activity);
		assertEquals(Color.RED, colorOf(object, 0.5f, 0.5f));

		MozzoReaderLauncher.drag(activity, 150, 0);
		// After the drag the centre must show another frame than the red first one.
		assertNotEquals(Color.RED, colorOf(object, 0.5f, 0.5f));
	}

	@Test
	public void aThreeDObjectFrameThatCannotBeDecodedLeavesItsBackground() throws Exception {
		MozzoTestContent.writeText(MozzoFileProxy.getFile("im-1.png", "objbad/turn"), "not an image");
		MozzoReaderActivity activity = open("objbad", "3DObj", "{\"Zip\":\"turn.zip\"}");
		tapZone(activity);

		// The first frame cannot be decoded, so only the view's background is drawn.
		assertEquals(Color.BLACK, colorOf((View) opened(activity), 0.5f, 0.5f));
	}

	@Test
	public void eachThreeDObjectDrawsTheFramesOfItsOwnArchive() throws Exception {
		MozzoTestContent.writePng(MozzoFileProxy.getFile("im-1.png", "objs/turn"), 40, 40, Color.RED);
		MozzoTestContent.writePng(MozzoFileProxy.getFile("im-1.png", "objs/car"), 40, 40, Color.BLACK);
		// Two objects on one page, in zones A and C, each with a first frame of a different colour
		// in its own archive's folder.
		MozzoReaderActivity activity = MozzoInteractionsTest.open("objs", "{\"000\":" + MozzoInteractionsTest.page(
				MozzoTestContent.component("objs", "3DObj", "turn", MozzoInteractionsTest.A, "{\"Zip\":\"turn.zip\"}"),
				MozzoTestContent.component("objs", "3DObj", "car", MozzoInteractionsTest.C, "{\"Zip\":\"car.zip\"}")) + "}");
		MozzoInteractionsTest.tapA(activity);
		assertEquals(Color.RED, colorOf((View) opened(activity), 0.5f, 0.5f));
		MozzoInteractionsTest.tapC(activity);

		// Opening the second object must draw black from car.zip, not the red frame of the first
		// object.
		assertEquals(Color.BLACK, colorOf((View) opened(activity), 0.5f, 0.5f));
	}

	@Test
	public void aPopupShowsItsZoneCentredPansAndClosesOnATapOutside() throws Exception {
		MozzoReaderActivity activity = open("pop", "Popup", "{}");
		tapZone(activity);
		View popup = (View) opened(activity);
		MozzoMagView magView = activity.controller.magView;
		// The popup's horizontal centre must lie within one pixel of the page view's centre.
		assertEquals(magView.getWidth() / 2, (popup.getLeft() + popup.getRight()) / 2, 1);
		assertEquals(MozzoTestContent.COLORS[0], colorOf(popup, 0.5f, 0.5f));
		Bitmap before = drawn(popup);

		// An upward drag of 200 pixels must change what the popup draws.
		MozzoReaderLauncher.drag(activity, 0, -200);
		assertFalse(before.sameAs(drawn(popup)));

		// A tap at 2,2, near the page's corner and outside the popup, closes it.
		MozzoReaderLauncher.tap(activity, 2, 2);
		assertTrue(magView.activatedComponent.isEmpty());
	}

	@Test
	public void aFullscreenTooltipButtonOpensTheTooltipBesideIt() throws Exception {
		MozzoReaderActivity activity = open("tip", "Button", fullscreenButton("tip", "Tooltip",
				"{\"Body\":\"<html><body>Body of the tip</body></html>\",\"Title\":\"Tip title\",\"Link\":\"\",\"Credits\":\"Photo desk\",\"Size\":\"Small\",\"SocialNetwork\":\"false\"}"));
		tapZone(activity);
		MozzoTooltipView tooltip = (MozzoTooltipView) opened(activity);

		// the header's colour "#ffffff" must not cut what follows it
		String html = shadowOf(tooltip.webView).getLastLoadDataWithBaseURL().data;
		// The title, body and credits must all appear in the one HTML document loaded into the
		// tooltip's WebView.
		assertTrue(html.contains("Tip title"));
		assertTrue(html.contains("Body of the tip"));
		assertTrue(html.contains("Photo desk"));
		assertTrue(tooltip.getWidth() > 0);
		assertEquals(View.VISIBLE, tooltip.getVisibility());
	}
}
