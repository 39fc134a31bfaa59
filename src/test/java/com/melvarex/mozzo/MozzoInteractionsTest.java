/*
 * Robolectric tests that drive the reader activity end to end. Each test writes content for an id
 * as page JSON built by the helpers here, starts the reader through MozzoReaderLauncher, then
 * taps, swipes or drags at page coordinates. It then checks what the reader did: the components
 * listed in activatedComponent, the current page, window pixels, the latest toast, the stored key
 * values, or the background media player. The launcher keeps the running reader between calls, so
 * tearDown stops it after every test.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.melvarex.mozzo.IAC.MozzoIAC_EditGroup;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.views.MozzoIACView;
import com.melvarex.mozzo.views.MozzoMaskView;
import com.melvarex.mozzo.views.MozzoSpinnerView;
import com.melvarex.mozzo.views.MozzoTextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Native graphics mode makes the window really drawn, so windowColor can read the colours of
 * pictos, button images and arrows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MozzoInteractionsTest {

	// Four zones of a page: top left, top right, bottom left, bottom right.
	static final String A = "{\"X\":40,\"Y\":60,\"Width\":200,\"Height\":120}", B = "{\"X\":272,\"Y\":60,\"Width\":200,\"Height\":120}",
			C = "{\"X\":40,\"Y\":560,\"Width\":200,\"Height\":120}", D = "{\"X\":272,\"Y\":560,\"Width\":200,\"Height\":120}";

	@After
	public void tearDown() {
		// Every test starts a reader through open or MozzoReaderLauncher.start; stopping it here
		// keeps one test's activity from carrying into the next.
		MozzoReaderLauncher.stop();
	}

	/**
	 * Wraps component JSON objects in a page object, for example page(x, y) gives
	 * {"Components":[x,y]}; with no arguments the array is empty.
	 */
	static String page(String... components) {
		return "{\"Components\":[" + String.join(",", components) + "]}";
	}

	/**
	 * The content has to be written before the start call, because the reader loads it by the
	 * contentId extra when it starts.
	 */
	static MozzoReaderActivity open(String id, String pagesJson) throws Exception {
		MozzoTestContent.writeContent(id, pagesJson);
		return MozzoReaderLauncher.start(MozzoReaderActivityTest.intent(true).putExtra("contentId", id));
	}

	/**
	 * Taps the centre of zone A: X 40 plus half of width 200 gives 140, and Y 60 plus half of
	 * height 120 gives 120.
	 */
	static void tapA(MozzoReaderActivity a) { MozzoReaderLauncher.tapPage(a, 140, 120); }
	/**
	 * Centre of zone B: 272 + 100 = 372, at the same height as A.
	 */
	static void tapB(MozzoReaderActivity a) { MozzoReaderLauncher.tapPage(a, 372, 120); }
	/**
	 * Centre of zone C: x 140 as for A, and y 560 + 60 = 620.
	 */
	static void tapC(MozzoReaderActivity a) { MozzoReaderLauncher.tapPage(a, 140, 620); }

	/**
	 * Collects the names of the components that are open, in the order of activatedComponent. The
	 * assertions compare its toString, and show each name as "issue" + content id + "_" + the name
	 * given to the helpers.
	 */
	static List<String> open(MozzoReaderActivity activity) {
		List<String> names = new ArrayList<String>();
		for (MozzoIACView view : activity.controller.magView.activatedComponent) {
			names.add(view.getComponent().name);
		}
		return names;
	}

	/**
	 * A Text component whose Body is its own name, so every text built here is distinct.
	 */
	static String text(String id, String name, String zone) {
		return MozzoTestContent.component(id, "Text", name, zone, "{\"Body\":\"" + name + "\"}");
	}

	/**
	 * Builds one rule, leaving out a member whose argument is null: rule(7, null, "pressed") gives
	 * {"RuleType":7,"Value":"pressed"}. Values are always quoted, so a delay such as "2" is passed
	 * as a string.
	 */
	static String rule(int type, String destination, String value) {
		return "{\"RuleType\":" + type + (destination == null ? "" : ",\"Destination\":\"" + destination + "\"")
				+ (value == null ? "" : ",\"Value\":\"" + value + "\"") + "}";
	}

	/**
	 * The properties argument must be JSON members without braces, as it is spliced after the
	 * fixed Fullscreen and Fullpage members.
	 */
	static String button(String id, String name, String zone, String properties) {
		return MozzoTestContent.component(id, "Button", name, zone, "{\"Fullscreen\":\"false\",\"Fullpage\":\"false\"," + properties + "}");
	}

	/**
	 * Page coordinates are mapped to window pixels first. The float results are truncated by the
	 * int casts before the pixel is read from the drawn window.
	 */
	static int windowColor(MozzoReaderActivity activity, int x, int y) {
		float[] point = MozzoReaderLauncher.pagePoint(activity, x, y);
		return MozzoReaderLauncher.window(activity).getPixel((int) point[0], (int) point[1]);
	}

	/** A Text over A with the picto picto.png, 80x80 and centred at (256, 620) of the page. */
	static String pictoText(String id, boolean mirrorX) {
		// The substring drops the closing brace of the component object so the picto members can
		// be appended. This relies on MozzoTestContent.component returning an object that ends in
		// '}'. The picto is 80 wide and high around (256, 620), so it covers x 216 to 296 and y
		// 580 to 660, well away from zone A.
		String text = text(id, "note", A);
		return text.substring(0, text.length() - 1) + ",\"PictoName\":\"picto.png\",\"PictoX\":\"256\",\"PictoY\":\"620\",\"PictoW\":\"80\","
				+ "\"PictoH\":\"80\",\"PictoAngle\":\"0\",\"PictoMirrorX\":" + mirrorX + ",\"PictoMirrorY\":false,\"PictoEffect\":\"None\"}";
	}

	@Test
	public void aPictogramIsDrawnInPlaceAndATapOnItActivatesItsComponent() throws Exception {
		// A 64x64 image is drawn into the 80x80 picto area, so the check at its centre does not
		// depend on exact scaling.
		MozzoTestContent.writePng(MozzoFileProxy.getFile("picto.png", "pic"), 64, 64, Color.MAGENTA);
		MozzoReaderActivity activity = open("pic", "{\"000\":" + page(pictoText("pic", false)) + "}");

		assertEquals(Color.MAGENTA, windowColor(activity, 256, 620));
		// Tapping the component's own zone opens nothing here; only the picto spot at (256, 620)
		// opens it.
		tapA(activity);
		assertTrue(open(activity).isEmpty());
		MozzoReaderLauncher.tapPage(activity, 256, 620);
		assertEquals("[issuepic_note]", open(activity).toString());
	}

	@Test
	public void aPictogramThatCannotBeDecodedIsLeftOutAndItsSpotStillWorks() throws Exception {
		// The file exists but holds text, so decoding it fails rather than finding no file.
		MozzoTestContent.writeText(MozzoFileProxy.getFile("picto.png", "badpic"), "not an image");
		MozzoReaderActivity activity = open("badpic", "{\"000\":" + page(pictoText("badpic", false)) + "}");
		// With no picto drawn, the spot keeps colour COLORS[0]. The last test pairs COLORS[1] with
		// page index 1, so this is the page's own colour.
		assertEquals(MozzoTestContent.COLORS[0], windowColor(activity, 256, 620));

		MozzoReaderLauncher.tapPage(activity, 256, 620);
		assertEquals("[issuebadpic_note]", open(activity).toString());
	}

	@Test
	public void aMirroredPictogramIsDrawnFlippedInItsPlace() throws Exception {
		// writeHalves fills the picto file with two coloured halves, which the checks below tell
		// apart.
		MozzoMediaComponentsTest.writeHalves(MozzoFileProxy.getFile("picto.png", "mirror"), 64, 64);
		MozzoReaderActivity activity = open("mirror", "{\"000\":" + page(pictoText("mirror", true)) + "}");

		// 236 and 276 are 20 page units left and right of the centre 256, both inside the picto's
		// 216 to 296 span. With PictoMirrorX true, blue is expected on the left and red on the
		// right.
		assertEquals(Color.BLUE, windowColor(activity, 236, 620));
		assertEquals(Color.RED, windowColor(activity, 276, 620));
	}

	@Test
	public void aButtonAppliesItsRulesOpensItsLinkedComponentsShowsItsStateAndClosesThemAgain() throws Exception {
		// Two distinct solid colours make the off and on button images easy to tell apart in the
		// window.
		MozzoTestContent.writePng(MozzoFileProxy.getFile("off.png", "btn"), 32, 32, Color.GRAY);
		MozzoTestContent.writePng(MozzoFileProxy.getFile("on.png", "btn"), 32, 32, Color.GREEN);
		// The button names one target in LinkedComponent and another in LinkedComponents. The
		// assertions expect both open after a tap, in that order.
		MozzoReaderActivity activity = open("btn", "{\"000\":" + page(
				button("btn", "go", A, "\"LinkedComponent\":\"issuebtn_one\",\"LinkedComponents\":[\"issuebtn_two\"],"
						+ "\"ButtonImage\":\"off.png\",\"ButtonImageOn\":\"on.png\",\"Rules\":[" + rule(7, null, "pressed") + "]"),
				text("btn", "one", C), text("btn", "two", D)) + "}");
		assertEquals(Color.GRAY, windowColor(activity, 140, 120));

		// The first tap runs the rule, whose value shows as a toast, opens both linked texts and
		// swaps in the on image.
		tapA(activity);
		assertEquals("pressed", ShadowToast.getTextOfLatestToast());
		assertEquals("[issuebtn_one, issuebtn_two]", open(activity).toString());
		assertEquals(Color.GREEN, windowColor(activity, 140, 120));

		// A second tap on the same button closes the linked components and brings back the off
		// image.
		tapA(activity);
		assertTrue(open(activity).isEmpty());
		assertEquals(Color.GRAY, windowColor(activity, 140, 120));
	}

	@Test
	public void aGoToPageShowsTheOneBasedPageItNames() throws Exception {
		MozzoReaderActivity activity = open("go", "{\"000\":" + page(MozzoTestContent.component("go", "GoToPage", "to3", A, "{\"Page\":\"3\"}")) + "}");
		tapA(activity);

		// Page "3" is one-based, while currentPage counts from zero, so the reader lands on index
		// 2.
		assertEquals(2, activity.controller.magView.currentPage);
	}

	/**
	 * The arrow images go in the "<id>/nav" folder next to pageNav.json. A null blocked argument
	 * leaves the BlockedTransitions member out altogether. The arrows are 64x64, so the up arrow
	 * at (10, 10) has its centre at (42, 42) and the down arrow at (10, 690) has its centre at
	 * (42, 722), the spots the tests tap.
	 */
	static void writeNav(String id, String scheme, String blocked) throws Exception {
		MozzoTestContent.writePng(MozzoFileProxy.getFile("slide_up.png", id + "/nav"), 32, 32, Color.BLACK);
		MozzoTestContent.writePng(MozzoFileProxy.getFile("slide_down.png", id + "/nav"), 32, 32, Color.BLACK);
		MozzoTestContent.writeText(MozzoFileProxy.getFile("pageNav.json", id), "{\"Scheme\":" + scheme + (blocked == null ? "" : ",\"BlockedTransitions\":" + blocked)
				+ ",\"ButtonStyle\":1,\"ButtonFile\":\"nav.png\",\"ArrowWidth\":64,\"ArrowHeight\":64,\"ArrowUpX\":10,\"ArrowUpY\":10,"
				+ "\"ArrowDownX\":10,\"ArrowDownY\":690}");
	}

	@Test
	public void aNavigationSchemeTurnsColumnsAndRowsAndItsArrowsGoToTheirPages() throws Exception {
		// The scheme [[0,1],[2]] is two columns: pages 0 and 1 in the first, page 2 alone in the
		// second.
		writeNav("nav", "[[0,1],[2]]", "[]");
		// The page content is an empty object, yet the tests below reach page indexes 1 and 2.
		MozzoReaderActivity activity = open("nav", "{}");
		MozzoMagView magView = activity.controller.magView;

		// Up and down move within a column, so page 0 goes to page 1 and back; left and right move
		// between columns, so page 0 goes to page 2 and back.
		MozzoReaderLauncher.swipe(activity, "up");
		assertEquals(1, magView.currentPage);
		MozzoReaderLauncher.swipe(activity, "down");
		assertEquals(0, magView.currentPage);
		MozzoReaderLauncher.swipe(activity, "left");
		assertEquals(2, magView.currentPage);
		MozzoReaderLauncher.swipe(activity, "right");
		assertEquals(0, magView.currentPage);
		// Tapping the centre of the down arrow on page 0 goes to page 1, the page below it in the
		// column.
		MozzoReaderLauncher.tapPage(activity, 42, 722);
		assertEquals(1, magView.currentPage);
	}

	@Test
	public void eachPageOfAColumnShowsOnlyItsOwnArrows() throws Exception {
		writeNav("col", "[[0,1,2]]", "[]");
		MozzoReaderActivity activity = open("col", "{}");
		MozzoMagView magView = activity.controller.magView;

		// Page 0 heads its column, so the up-arrow spot does nothing there. On page 1 the same
		// spot goes back up.
		MozzoReaderLauncher.tapPage(activity, 42, 42);
		assertEquals(0, magView.currentPage);
		MozzoReaderLauncher.tapPage(activity, 42, 722);
		assertEquals(1, magView.currentPage);
		MozzoReaderLauncher.tapPage(activity, 42, 42);
		assertEquals(0, magView.currentPage);
	}

	@Test
	public void aSchemeWithoutBlockedTransitionsOrSomePagesStillGivesItsArrows() throws Exception {
		// The BlockedTransitions member is left out, and the scheme names only pages 0 and 1.
		writeNav("part", "[[0,1]]", null);
		MozzoReaderActivity activity = open("part", "{}");

		MozzoReaderLauncher.tapPage(activity, 42, 722);
		assertEquals(1, activity.controller.magView.currentPage);
	}

	@Test
	public void theArrowsOfAPageReachedByASwipeAreDrawn() throws Exception {
		writeNav("drawn", "[[0,1],[2]]", "[]");
		MozzoReaderActivity activity = open("drawn", "{}");
		// Three round trips check that, after each swipe, the reached page draws its arrow. Page 1
		// shows its up arrow at (42, 42) and page 0 its down arrow at (42, 722).
		for (int i = 0; i < 3; i++) {
			MozzoReaderLauncher.swipe(activity, "up");
			assertEquals(Color.BLACK, windowColor(activity, 42, 42));
			MozzoReaderLauncher.swipe(activity, "down");
			assertEquals(Color.BLACK, windowColor(activity, 42, 722));
		}
	}

	/**
	 * A GoToPage on zone A with NoFlipAnim set. The same brace-stripping trick as pictoText
	 * appends a ForegroundImage.
	 */
	static String jump(String id, String name, int page) {
		String jump = MozzoTestContent.component(id, "GoToPage", name, A, "{\"Page\":\"" + page + "\",\"NoFlipAnim\":true}");
		return jump.substring(0, jump.length() - 1) + ",\"ForegroundImage\":\"fg.png\"}";
	}

	@Test
	public void aGoToPageWithoutAnimationTakesAwayTheMasksOfThePageLeft() throws Exception {
		MozzoTestContent.writePng(MozzoFileProxy.getFile("fg.png", "jump"), 32, 32, Color.GRAY);
		// Page index 0 jumps to page 3 (index 2), and page index 2 jumps to page 1 (index 0), so
		// two taps on A make a round trip.
		MozzoReaderActivity activity = open("jump", "{\"000\":" + page(jump("jump", "to3", 3)) + ",\"002\":" + page(jump("jump", "to1", 1)) + "}");
		tapA(activity);
		assertEquals(2, activity.controller.magView.currentPage);
		tapA(activity);

		assertEquals(0, activity.controller.magView.currentPage);
		// Counts the MozzoMaskView children of the page view. Exactly one after the round trip
		// means the mask of the page just left was taken away, not stacked.
		int masks = 0;
		for (int i = 0; i < activity.controller.magView.getChildCount(); i++) {
			if (activity.controller.magView.getChildAt(i) instanceof MozzoMaskView) masks++;
		}
		assertEquals(1, masks);
	}

	@Test
	public void aBlockedTransitionStopsOnlyItsDirection() throws Exception {
		// The one blocked transition is given as the triple [2,1,1].
		writeNav("blk", "[[0,1],[2]]", "[[2,1,1]]");
		MozzoReaderActivity activity = open("blk", "{}");
		MozzoMagView magView = activity.controller.magView;
		// Swiping up first starts the checks from page 1.
		MozzoReaderLauncher.swipe(activity, "up");

		// Left from page 1 still reaches page 2, but right from page 2 is stopped, so the page
		// stays at index 2.
		MozzoReaderLauncher.swipe(activity, "left");
		assertEquals(2, magView.currentPage);
		MozzoReaderLauncher.swipe(activity, "right");
		assertEquals(2, magView.currentPage);
	}

	static String editText(String id, String name, String zone, String properties) {
		return MozzoTestContent.component(id, "EditText", name, zone, properties);
	}

	/**
	 * readUTF needs the file to begin with a two-byte length in the DataOutputStream format. The
	 * whole stored key map is read back as one string.
	 */
	static String storedFile(String id) throws Exception {
		DataInputStream in = new DataInputStream(new FileInputStream(MozzoFileProxy.getFile("Mozzo_KeyValues.json", id)));
		String stored = in.readUTF();
		in.close();
		return stored;
	}

	@Test
	public void anEditTextStoresWhatIsTypedAndKeepsItUnlessSessionPermanent() throws Exception {
		// Both fields share the one key store. Only pin is marked SessionPermanent.
		MozzoReaderActivity activity = open("form", "{\"000\":" + page(editText("form", "city", A, "{\"Key\":\"city\"}"),
				editText("form", "pin", B, "{\"Key\":\"pin\",\"SessionPermanent\":true}")) + "}");
		tapA(activity);
		((MozzoTextView) activity.controller.magView.activatedComponent.get(0)).textView.setText("Paris");
		tapB(activity);
		((MozzoTextView) activity.controller.magView.activatedComponent.get(0)).textView.setText("1234");

		// Setting the text of an open field is enough to update the key store; no other confirm
		// step is needed.
		assertEquals("Paris", MozzoTextKeyManager.instance.getValueForKey("city"));
		assertEquals("1234", MozzoTextKeyManager.instance.getValueForKey("pin"));
		// Only the ordinary key reaches the file. The SessionPermanent value is kept in memory but
		// never written.
		assertTrue(storedFile("form").contains("\"city\":\"Paris\""));
		assertFalse(storedFile("form").contains("1234"));
	}

	/** Drags the first wheel of the open spinner by dy from its middle. */
	static MozzoSpinnerView dragFirstWheel(MozzoReaderActivity activity, float dy) {
		// The drag starts a quarter of the spinner's width from its left edge and halfway down, in
		// window coordinates. It moves only vertically, by dy.
		MozzoSpinnerView spinner = (MozzoSpinnerView) activity.controller.magView.activatedComponent.get(0);
		int[] at = new int[2];
		spinner.getLocationInWindow(at);
		MozzoReaderLauncher.drag(activity, at[0] + spinner.getWidth() / 4f, at[1] + spinner.getHeight() / 2f, 0, dy);
		return spinner;
	}

	@Test
	public void anEditSpinnerWheelSetsItsValueWhenDragged() throws Exception {
		MozzoReaderActivity activity = open("spin", "{\"000\":" + page(MozzoTestContent.component("spin", "EditSpinner", "code",
				"{\"X\":40,\"Y\":300,\"Width\":432,\"Height\":160}", "{\"Key\":\"code\",\"NumberOfDigit\":2,\"IsNumeric\":true}")) + "}");
		// (256, 380) is the centre of the spinner zone: 40 + 432 / 2 and 300 + 160 / 2. Opening a
		// two-digit numeric spinner stores "00" at once.
		MozzoReaderLauncher.tapPage(activity, 256, 380);
		assertEquals("00", MozzoTextKeyManager.instance.getValueForKey("code"));

		// a drag up
		MozzoSpinnerView spinner = dragFirstWheel(activity, -60);

		// value is a char, so the check is against the char '0'. In the next line, char plus "0"
		// concatenates, giving for example "30" when the first wheel shows 3 and the second is
		// untouched.
		assertNotEquals('0', spinner.spinners.get(0).value);
		assertEquals(spinner.spinners.get(0).value + "0", MozzoTextKeyManager.instance.getValueForKey("code"));
	}

	@Test
	public void aSpinnerWhoseDefaultIsShorterThanItsWheelsStoresOnlyCharacters() throws Exception {
		// The default "4" has one character for two wheels.
		MozzoReaderActivity activity = open("short", "{\"000\":" + page(MozzoTestContent.component("short", "EditSpinner", "code",
				"{\"X\":40,\"Y\":300,\"Width\":432,\"Height\":160}", "{\"Key\":\"code\",\"NumberOfDigit\":2,\"Default\":\"4\"}")) + "}");
		MozzoReaderLauncher.tapPage(activity, 256, 380);
		// After the drag the stored value is still two characters, with '0' for the second wheel.
		MozzoSpinnerView spinner = dragFirstWheel(activity, -60);

		assertEquals(spinner.spinners.get(0).value + "0", MozzoTextKeyManager.instance.getValueForKey("code"));
	}

	@Test
	public void aButtonWhoseImagesAreMissingOrUndecodableIsDrawnAndStillWorks() throws Exception {
		MozzoTestContent.writeText(MozzoFileProxy.getFile("bad.png", "btnbad"), "not an image");
		// The mask file cannot be decoded, and the button image gone.png is never written, so both
		// images fail.
		String zone = "{\"X\":40,\"Y\":60,\"Width\":200,\"Height\":120,\"MaskName\":\"bad.png\"}";
		MozzoReaderActivity activity = open("btnbad", "{\"000\":" + page(button("btnbad", "go", zone,
				"\"ButtonImage\":\"gone.png\",\"Rules\":[" + rule(7, null, "pressed") + "]")) + "}");
		// Drawing runs on its own daemon thread with a ten-second join. If it hangs, isAlive stays
		// true and the test fails instead of blocking, and the daemon flag keeps the stuck thread
		// from holding the JVM open.
		Thread draw = new Thread(() -> MozzoReaderLauncher.window(activity));
		draw.setDaemon(true);
		draw.start();
		draw.join(10000);
		assertFalse(draw.isAlive());

		// The button still runs its rule although neither of its images could be shown.
		tapA(activity);
		assertEquals("pressed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLetterWheelStopsAtA() throws Exception {
		MozzoReaderActivity activity = open("letters", "{\"000\":" + page(MozzoTestContent.component("letters", "EditSpinner", "word",
				"{\"X\":40,\"Y\":300,\"Width\":432,\"Height\":160}", "{\"Key\":\"word\",\"NumberOfDigit\":2,\"IsNumeric\":false}")) + "}");
		MozzoReaderLauncher.tapPage(activity, 256, 380);
		// a drag down
		dragFirstWheel(activity, 60);

		assertEquals("aa", MozzoTextKeyManager.instance.getValueForKey("word"));
	}

	@Test
	public void anEditSpinnerNotYetOpenedIsCheckedByItsDefault() throws Exception {
		// The spinner at B is never tapped, and its key "unset" is never written. Its Default and
		// Reference are both "42".
		MozzoReaderActivity activity = open("spincheck", "{\"000\":" + page(MozzoTestContent.component("spincheck", "EditSpinner", "code", B,
				"{\"Key\":\"unset\",\"NumberOfDigit\":2,\"Default\":\"42\",\"Reference\":\"42\",\"RulesIfTrue\":[" + rule(7, null, "right") + "]}"),
				button("spincheck", "check", C, "\"Rules\":[" + rule(1, "code", null) + "]")) + "}");
		// The check rule on C still finds the spinner right, from its default alone, and runs
		// RulesIfTrue.
		tapC(activity);

		assertEquals("right", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The group has a 1x1 zone at the origin, away from the zones A, B and C that the tests tap.
	 * It lists its two fields by their full "issue<id>_" names.
	 */
	static String group(String id, String properties) {
		return MozzoTestContent.component(id, "EditGroup", "group", "{\"X\":0,\"Y\":0,\"Width\":1,\"Height\":1}",
				"{\"Components\":[\"issue" + id + "_q1\",\"issue" + id + "_q2\"]," + properties + "}");
	}

	/**
	 * Two text fields with references "yes" and "no", a group over them, and a button at C whose
	 * type 1 rule checks the group.
	 */
	static String quiz(String id, String groupProperties) {
		return "{\"000\":" + page(editText(id, "q1", A, "{\"Key\":\"q1\",\"Reference\":\"yes\"}"),
				editText(id, "q2", B, "{\"Key\":\"q2\",\"Reference\":\"no\"}"), group(id, groupProperties),
				button(id, "check", C, "\"Rules\":[" + rule(1, "group", null) + "]")) + "}";
	}

	@Test
	public void anEditGroupRunsItsRulesForTheCheckAndForEachChange() throws Exception {
		MozzoReaderActivity activity = open("quiz", quiz("quiz", "\"RulesIfTrue\":[" + rule(7, null, "right") + "],\"RulesIfFalse\":["
				+ rule(7, null, "wrong") + "],\"RulesOnChanged\":[" + rule(7, null, "changed") + "]"));
		// Typing into a field of the group runs RulesOnChanged at once, before any check.
		tapA(activity);
		((MozzoTextView) activity.controller.magView.activatedComponent.get(0)).textView.setText("yes");
		assertEquals("changed", ShadowToast.getTextOfLatestToast());
		tapB(activity);
		((MozzoTextView) activity.controller.magView.activatedComponent.get(0)).textView.setText("maybe");

		// q2 holds "maybe", not "no", so the group check runs RulesIfFalse.
		tapC(activity);
		assertEquals("wrong", ShadowToast.getTextOfLatestToast());
		// The stored "NO" against the reference "no" gives RulesIfTrue, so the comparison does not
		// depend on case.
		MozzoTextKeyManager.instance.setValueForKey("q2", "NO", true);
		tapC(activity);
		assertEquals("right", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nextTabAndShiftTabPassOverAFieldOfTheGroupThatIsNotOpen() throws Exception {
		MozzoReaderActivity activity = open("next", "{\"000\":" + page(editText("next", "q1", A, "{\"Key\":\"q1\"}"),
				editText("next", "q2", B, "{\"Key\":\"q2\"}"), group("next", "\"HighlightSelection\":true")) + "}");
		tapA(activity);
		EditText first = ((MozzoTextView) activity.controller.magView.activatedComponent.get(0)).textView;
		// The Next action and Tab are handled on q1 while q2 is not open; onKeyDown returning true
		// shows the key was consumed.
		first.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertTrue(first.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB)));
		tapB(activity);
		EditText second = ((MozzoTextView) activity.controller.magView.activatedComponent.get(0)).textView;

		// The six-argument KeyEvent sets META_SHIFT_ON, making this Shift+Tab from q2 while q1 is
		// no longer the field in use.
		assertTrue(second.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, KeyEvent.META_SHIFT_ON)));
	}

	@Test
	public void aFillRuleFillsTheSelectedFieldAndMovesTheGroupSelection() throws Exception {
		MozzoReaderActivity activity = open("fill", "{\"000\":" + page(editText("fill", "q1", A, "{\"Key\":\"q1\"}"),
				editText("fill", "q2", B, "{\"Key\":\"q2\"}"), group("fill", "\"HighlightSelection\":true"),
				button("fill", "a", C, "\"Rules\":[" + rule(2, "group", "typed") + "]")) + "}");
		// The group is looked up by name with index 0, so its selectedComponent can be read after
		// each fill.
		MozzoIAC_EditGroup group = (MozzoIAC_EditGroup) activity.controller.magView.getComponent("group", 0);
		// The first fill writes q1, the selected field, and moves the selection to index 1.
		tapC(activity);
		assertEquals("typed", MozzoTextKeyManager.instance.getValueForKey("q1"));
		assertEquals(1, group.selectedComponent);

		// The second fill writes q2, and the selection wraps back to index 0 past the last field.
		tapC(activity);
		assertEquals("typed", MozzoTextKeyManager.instance.getValueForKey("q2"));
		assertEquals(0, group.selectedComponent);
	}

	@Test
	public void rulesActivateAfterTheirDelayHideShowResetAndCallTheHost() throws Exception {
		// The go button runs, in order: a delayed open of "later", a reset, a host rule and an
		// open of "nothing". There is no component named "nothing" on the page.
		MozzoReaderActivity activity = open("rules", "{\"000\":" + page(text("rules", "later", A),
				button("rules", "go", C, "\"Rules\":[" + rule(0, "later", "2") + "," + rule(5, null, null) + "," + rule(7, null, "host")
						+ "," + rule(0, "nothing", null) + "]"),
				button("rules", "hide", D, "\"Rules\":[" + rule(3, "later", null) + "]"),
				button("rules", "show", B, "\"Rules\":[" + rule(4, "later", null) + "]")) + "}");
		// The false flag writes an ordinary key that the reset rule should clear.
		MozzoTextKeyManager.instance.setValueForKey("old", "value", false);

		// After the tap, the reset has cleared "old" and no key file exists. The host rule's value
		// shows as a toast, and "later" is not open yet because of its delay.
		tapC(activity);
		assertEquals("host", ShadowToast.getTextOfLatestToast());
		assertNull(MozzoTextKeyManager.instance.getValueForKey("old"));
		assertFalse(MozzoFileProxy.getFile("Mozzo_KeyValues.json", "rules").exists());
		assertTrue(open(activity).isEmpty());
		// After 1000 ms of idle time the delayed open has run.
		MozzoReaderLauncher.idle(1000);
		assertEquals("[issuerules_later]", open(activity).toString());

		View later = (View) activity.controller.magView.activatedComponent.get(0);
		// (372, 620) is the centre of zone D, the hide button; B's button shows the text again.
		MozzoReaderLauncher.tapPage(activity, 372, 620);
		assertEquals(View.INVISIBLE, later.getVisibility());
		tapB(activity);
		assertEquals(View.VISIBLE, later.getVisibility());
	}

	/**
	 * Creates an empty music.mp3 for the id. The MediaInfo of 60000 ms and no preparation delay is
	 * registered for its path, so ShadowMediaPlayer accepts it as a playable source.
	 */
	static File music(String id) throws Exception {
		File music = MozzoFileProxy.getFile("music.mp3", id);
		new FileOutputStream(music).close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		return music;
	}

	@Test
	public void theBackgroundMusicPlaysAtItsVolumeAndAMuteRulePausesAndResumesIt() throws Exception {
		File music = music("bg");
		// The content is written first and published.json after it. That order is why the reader
		// is started directly here instead of through open, which starts right after writing.
		MozzoTestContent.writeContent("bg", "{}");
		MozzoTestContent.writeText(MozzoFileProxy.getFile("published.json", "bg"), "{\"AudioFile\":\"music.mp3\",\"AudioFileLoop\":true,"
				+ "\"AudioVolume\":80,\"Pages\":{\"000\":" + page(button("bg", "mute", A, "\"Rules\":[" + rule(6, null, null) + "]")) + "}}");
		MozzoReaderActivity activity = MozzoReaderLauncher.start(MozzoReaderActivityTest.intent(true).putExtra("contentId", "bg"));
		MediaPlayer player = activity.controller.magView.mzFile.audioPlayer;

		assertEquals(DataSource.toDataSource(music.getAbsolutePath()), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		// An AudioVolume of 80 shows as a left volume of 0.8.
		assertEquals(0.8f, shadowOf(player).getLeftVolume(), 0.001f);
		// Each tap on the mute button toggles the player: the first pauses it, the second resumes
		// it.
		tapA(activity);
		assertFalse(player.isPlaying());
		tapA(activity);
		assertTrue(player.isPlaying());
	}

	@Test
	public void backgroundMusicWhoseFileIsMissingStaysSilentAndAMuteRuleDoesNothing() throws Exception {
		MozzoTestContent.writeContent("nomusic", "{}");
		// gone.mp3 is never written, so there is no music file.
		MozzoTestContent.writeText(MozzoFileProxy.getFile("published.json", "nomusic"), "{\"AudioFile\":\"gone.mp3\",\"Pages\":{\"000\":"
				+ page(button("nomusic", "mute", A, "\"Rules\":[" + rule(6, null, null) + "]")) + "}}");
		MozzoReaderActivity activity = MozzoReaderLauncher.start(MozzoReaderActivityTest.intent(true).putExtra("contentId", "nomusic"));
		// The mute rule is tapped with no player; the test expects no exception and the player
		// field still null.
		tapA(activity);

		assertNull(activity.controller.magView.mzFile.audioPlayer);
	}

	@Test
	public void anAutostartComponentOpensAfterItsDelayUnlessItsPageWasLeft() throws Exception {
		String auto = text("auto", "welcome", A);
		// Strips the closing brace to append AutoStart with a delay of "2".
		auto = auto.substring(0, auto.length() - 1) + ",\"AutoStart\":\"true\",\"AutoStartDelay\":\"2\"}";
		MozzoReaderActivity activity = open("auto", "{\"000\":" + page(auto) + "}");
		assertTrue(open(activity).isEmpty());
		// Nothing is open before the idle; after 2000 ms the welcome text opens.
		MozzoReaderLauncher.idle(2000);
		assertEquals("[issueauto_welcome]", open(activity).toString());
		MozzoReaderLauncher.stop();

		// The content files stay on disk, so a fresh start reopens the same page.
		activity = MozzoReaderLauncher.start(MozzoReaderActivityTest.intent(true).putExtra("contentId", "auto"));
		// Leaving the page before the delay ends means nothing opens, even after 3000 ms.
		MozzoReaderLauncher.swipe(activity, "left");
		MozzoReaderLauncher.idle(3000);
		assertTrue(open(activity).isEmpty());
	}

	@Test
	public void inLandscapeADelayedAutostartComponentOfTheRightPageOpens() throws Exception {
		// The landscape qualifier stays in force for the rest of this test.
		RuntimeEnvironment.setQualifiers("+land");
		String auto = text("spread", "right", A);
		auto = auto.substring(0, auto.length() - 1) + ",\"AutoStart\":\"true\",\"AutoStartDelay\":\"1\"}";
		// Only page index 2 has a component, set to autostart after a delay of "1".
		MozzoTestContent.writeContent("spread", "{\"002\":" + page(auto) + "}");
		MozzoReaderActivity activity = MozzoReaderLauncher.start(MozzoReaderActivityTest.intent(false).putExtra("contentId", "spread"));
		MozzoReaderLauncher.swipe(activity, "left");
		// One left swipe in landscape, then 1500 ms of idle time, are enough for page index 2's
		// delayed component to open.
		MozzoReaderLauncher.idle(1500);

		assertEquals("[issuespread_right]", open(activity).toString());
	}

	@Test
	public void reopeningAContentShowsThePageItWasLeftOn() throws Exception {
		MozzoReaderActivity activity = open("last", "{}");
		// Swiping left from page 0 leaves the content on page index 1 when the reader stops.
		MozzoReaderLauncher.swipe(activity, "left");
		MozzoReaderLauncher.stop();

		activity = MozzoReaderLauncher.start(MozzoReaderActivityTest.intent(true).putExtra("contentId", "last"));
		assertEquals(1, activity.controller.magView.currentPage);
		// Both the restored index and the page colour drawn at 50 % of the width and 10 % of the
		// height show page index 1.
		assertEquals(MozzoTestContent.COLORS[1], MozzoReaderActivityTest.colorAt(activity, 0.5f, 0.1f));
	}
}
