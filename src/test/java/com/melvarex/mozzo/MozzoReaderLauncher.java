package com.melvarex.mozzo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.melvarex.mozzo.views.MozzoIACView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The README's start: runs MozzoReaderActivity under Robolectric and plays the actions of
 * -Dmozzo.actions through its dispatchTouchEvent, one line of state after each. The tests use its
 * gestures too. Run with: mvn -q test -Dtest=MozzoReaderLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MozzoReaderLauncher {

	@Test
	public void launch() throws IOException {
		// Qualifiers only apply to activities started afterwards, so they are set before start().
		String qualifiers = System.getProperty("mozzo.qualifiers", "");
		if (!qualifiers.isEmpty()) {
			RuntimeEnvironment.setQualifiers(qualifiers);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MozzoReaderActivity.class);
		if (System.getProperty("mozzo.contentId") != null) {
			intent.putExtra("contentId", System.getProperty("mozzo.contentId"));
		}
		if (System.getProperty("mozzo.domain") != null) {
			intent.putExtra("domain", System.getProperty("mozzo.domain"));
		}
		// Boolean.getBoolean is true only when the property equals "true" ignoring case; an unset
		// property gives false.
		intent.putExtra("slideMode", Boolean.getBoolean("mozzo.slideMode"));
		intent.putExtra("scrollMode", Boolean.getBoolean("mozzo.scrollMode"));
		MozzoReaderActivity activity = start(intent);
		if (intent.hasExtra("domain")) {
			// The progress dialog is an AlertDialog too: wait for the reader or another dialog.
			waitFor(() -> activity.controller.magView != null || (ShadowDialog.getLatestDialog() instanceof AlertDialog
					&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
		}
		System.out.println("start: " + state(activity));
		// Actions are separated by ';' and their words by whitespace, e.g. "tap 100 200; swipe
		// left; wait 500". With no actions, the single empty entry falls to default and prints
		// nothing; unknown verbs are skipped the same way.
		for (String action : System.getProperty("mozzo.actions", "").split(";")) {
			String[] a = action.trim().split("\\s+");
			switch (a[0]) {
			case "tap": tap(activity, f(a[1]), f(a[2])); break;
			case "doubletap": doubleTap(activity, f(a[1]), f(a[2])); break;
			case "swipe": swipe(activity, a[1]); break;
			case "drag": drag(activity, f(a[1]), f(a[2])); break;
			case "pinch": pinch(activity, f(a[1]), f(a[2]), f(a[3])); break;
			// The page button is tapped at its window centre through touch events, as a finger
			// would, instead of using performClick.
			case "pages": View button = activity.findViewById(MozzoConsts.RES_ID_PAGE_BUTTON);
				int[] at = new int[2];
				button.getLocationInWindow(at);
				tap(activity, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f); break;
			case "key": key(activity, a[1]); break;
			case "back": activity.onBackPressed(); idle(300); break;
			case "wait": idle(Long.parseLong(a[1])); break;
			case "shot": shot(activity, new File(a[1])); break;
			default: continue;
			}
			System.out.println(action.trim() + ": " + state(activity));
		}
		// The last window is always written, to a path relative to the working directory.
		shot(activity, new File("target/mozzo-reader.png"));
		System.out.println("window written to target/mozzo-reader.png");
	}

	private static float f(String s) {
		return Float.parseFloat(s);
	}

	/**
	 * Only the last activity started is kept. Starting another replaces it without destroying the
	 * previous one.
	 */
	private static ActivityController<MozzoReaderActivity> started;

	/** Starts the activity, lays it out and lets posted work run. */
	public static MozzoReaderActivity start(Intent intent) {
		// The storage has room for downloads (4 GB).
		ShadowStatFs.registerStats(MozzoFileProxy.getDir(), 1 << 20, 1 << 20, 1 << 20);
		// setup() takes the activity through create, start, resume and visible. The idle then lets
		// posted work run.
		started = Robolectric.buildActivity(MozzoReaderActivity.class, intent).setup();
		idle(500);
		return started.get();
	}

	/** Lets the main looper and other threads run until the condition holds, for 20 s at most. */
	public static void waitFor(BooleanSupplier condition) {
		// 400 rounds of 50 ms sleep make the 20 s. The condition is checked before each round, so
		// this returns at once if it already holds.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
			idle(50);
		}
	}

	/** Destroys the activity last started, which lets its content go. */
	public static void stop() {
		// A test may already have destroyed the activity, and tearDown calls this again.
		if (started != null && !started.get().isDestroyed()) {
			started.pause().stop().destroy();
		}
		started = null;
	}

	/**
	 * Runs the main looper for the given time, animations and posted work included, then lets 40 ms
	 * of wall time pass: MozzoMagView lays its components out at most once every 35 ms of it.
	 */
	public static void idle(long millis) {
		// idleFor moves Robolectric's clock; the sleep lets real time pass as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		try {
			Thread.sleep(40);
		} catch (InterruptedException e) {
			// Keeps the interrupt for the caller to see.
			Thread.currentThread().interrupt();
		}
	}

	/** The page shown, the components open and the dialog showing, if any. */
	public static String state(MozzoReaderActivity activity) {
		StringBuilder s = new StringBuilder();
		MozzoMagView magView = activity.controller.magView;
		if (magView != null) {
			// currentPage is 0-based and shown 1-based.
			s.append("page ").append(magView.currentPage + 1).append(" of ").append(magView.mzFile.nbPages).append(", open [");
			for (MozzoIACView view : magView.activatedComponent) {
				s.append(' ').append(view.getClass().getSimpleName());
				if (view.getComponent() != null) s.append('(').append(view.getComponent().name).append(')');
				if (((View) view).hasFocus()) s.append(" focused");
			}
			s.append(" ]");
			if (magView.currentZoom != 1) s.append(String.format(", zoom %.1f", magView.currentZoom));
		} else {
			s.append("no reader view");
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is reported, and only while it is a showing AlertDialog.
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			s.append(", dialog \"").append(shadowOf((AlertDialog) dialog).getMessage()).append('"');
		}
		if (shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible()) s.append(", keyboard");
		// Robolectric removes the intent it returns, so each started activity is reported once.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) s.append(", started ").append(next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction());
		if (activity.isFinishing()) s.append(", finished");
		return s.toString();
	}

	/** A key on the field that has the focus: the keyboard's next or done, or tab, shift-tab. */
	private static void key(MozzoReaderActivity activity, String name) {
		// A field has to have focus. "next" and "done" also need that field to be a TextView.
		View focus = activity.controller.magView.findFocus();
		if (name.equals("next") || name.equals("done")) {
			((TextView) focus).onEditorAction(name.equals("next") ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
		} else {
			focus.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0,
					name.equals("shift-tab") ? KeyEvent.META_SHIFT_ON : 0));
		}
		idle(300);
	}

	public static Bitmap window(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// The decor has to be laid out already; start() does that.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static void shot(Activity activity, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		window(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void send(Activity activity, long down, long time, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	private static long lastEventTime;

	/**
	 * The time of a new gesture: now, but never before the end of the last one. Robolectric's clock
	 * starts again with each test, while the velocity trackers that gestures use are pooled.
	 */
	private static long gestureTime(long length) {
		// If the last gesture ended at 5000 and the clock restarted at 1000, the new gesture
		// starts at 5100.
		long t = Math.max(SystemClock.uptimeMillis(), lastEventTime + 100);
		lastEventTime = t + length;
		return t;
	}

	/** Moves one finger from (x0, y0) to (x1, y1) in steps of 10 ms, then holds it still for holdMillis. */
	private static void stroke(Activity activity, float x0, float y0, float x1, float y1, int steps, long holdMillis) {
		// The length covers steps*10 ms of moves, the hold, and 10 ms more for the lift; a swipe
		// takes 5*10 + 0 + 10 = 60 ms.
		long t = gestureTime(steps * 10 + holdMillis + 10);
		send(activity, t, t, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= steps; i++) {
			send(activity, t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
		}
		// Moves at the same point during the hold bring the finger's velocity to zero, so the lift
		// reads as a drag and not a fling.
		for (long h = 10; h <= holdMillis; h += 10) {
			send(activity, t, t + steps * 10 + h, MotionEvent.ACTION_MOVE, x1, y1);
		}
		send(activity, t, t + steps * 10 + holdMillis + 10, MotionEvent.ACTION_UP, x1, y1);
	}

	/** The window point of a point of the page shown (page pixels), in slide mode or portrait. */
	public static float[] pagePoint(MozzoReaderActivity activity, int x, int y) {
		MozzoMagView magView = activity.controller.magView;
		int[] at = new int[2];
		magView.getLocationInWindow(at);
		// The page is centred in magView, then shifted, then scaled from page pixels to window
		// pixels.
		return new float[] {at[0] + ((magView.getWidth() - magView.magWidth) >> 1) + magView.shiftX + x * magView.m_wRatioForPicto,
				at[1] + ((magView.getHeight() - magView.magHeight) >> 1) + magView.shiftY + y * magView.m_hRatioForPicto};
	}

	public static void tapPage(MozzoReaderActivity activity, int x, int y) {
		float[] point = pagePoint(activity, x, y);
		tap(activity, point[0], point[1]);
	}

	public static void tap(Activity activity, float x, float y) {
		long t = gestureTime(50);
		send(activity, t, t, MotionEvent.ACTION_DOWN, x, y);
		send(activity, t, t + 50, MotionEvent.ACTION_UP, x, y);
		idle(1500);
	}

	public static void doubleTap(Activity activity, float x, float y) {
		long t = gestureTime(200);
		send(activity, t, t, MotionEvent.ACTION_DOWN, x, y);
		send(activity, t, t + 50, MotionEvent.ACTION_UP, x, y);
		// The second tap comes 150 ms after the first, inside Android's 300 ms double-tap timeout.
		send(activity, t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y);
		send(activity, t + 150, t + 200, MotionEvent.ACTION_UP, x, y);
		idle(1500);
	}

	/** A quick fling across the middle of the window, in the direction the finger moves. */
	public static void swipe(Activity activity, String direction) {
		View decor = activity.getWindow().getDecorView();
		float w = decor.getWidth(), h = decor.getHeight();
		switch (direction) {
		// The finger crosses 60% of the window in 50 ms, which makes a fling.
		case "left": stroke(activity, w * 0.8f, h / 2, w * 0.2f, h / 2, 5, 0); break;
		case "right": stroke(activity, w * 0.2f, h / 2, w * 0.8f, h / 2, 5, 0); break;
		case "up": stroke(activity, w / 2, h * 0.7f, w / 2, h * 0.3f, 5, 0); break;
		default: stroke(activity, w / 2, h * 0.3f, w / 2, h * 0.7f, 5, 0); break;
		}
		idle(1500);
	}

	/** A slow drag from the middle of the window by (dx, dy), held still before lifting. */
	public static void drag(Activity activity, float dx, float dy) {
		View decor = activity.getWindow().getDecorView();
		drag(activity, decor.getWidth() / 2f, decor.getHeight() / 2f, dx, dy);
	}

	public static void drag(Activity activity, float x, float y, float dx, float dy) {
		stroke(activity, x, y, x + dx, y + dy, 10, 200);
		idle(1500);
	}

	/**
	 * Two fingers around (x, y) spreading (factor above 1) or closing (below 1), never closer than
	 * 240 px: under Android's minimum scaling span (27 mm) a pinch ends. The main looper runs 16 ms
	 * between moves, as on a device: MozzoMagView posts each zoom step.
	 */
	public static void pinch(Activity activity, float x, float y, float factor) {
		long t = gestureTime(190);
		// Factor 2 gives half-spans 120 to 240, so the fingers go from 240 to 480 px apart. Factor
		// 0.5 gives 240 to 120, so 480 to 240 apart. Either way the span never drops below 240.
		float start = factor < 1 ? 120 / factor : 120, end = start * factor;
		send(activity, t, t, MotionEvent.ACTION_DOWN, x - start, y);
		// The second finger goes down as pointer index 1.
		pointers(activity, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, start);
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			pointers(activity, t, t + 10 + i * 16, MotionEvent.ACTION_MOVE, x, y, start + (end - start) * i / 10);
		}
		pointers(activity, t, t + 180, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, end);
		// The first finger lifts last, where the closing or spreading left it.
		send(activity, t, t + 190, MotionEvent.ACTION_UP, x - end, y);
		idle(1500);
	}

	private static void pointers(Activity activity, long down, long time, int action, float x, float y, float half) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x - half : x + half;
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent event = MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}
}
