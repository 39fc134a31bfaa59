/*
 * The activity hosts MozzoFullscreenRealVideoView fullscreen, taking the video component and the
 * MzFile from static weak references that the caller sets before starting it. Every touch goes to
 * the view's gesture filter before normal dispatch, and the view is unloaded when the activity is
 * destroyed.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.data.MozzoMzFile;

import java.lang.ref.WeakReference;

/*
 * Activity for fullscreen video
 */
public class MozzoFullscreenRealVideo extends Activity {
    /**
     * The references are weak, so this class never keeps the component or file alive; both must be
     * set before launching.
     */
    public static WeakReference< MozzoIAC_Video > component = null;
    public static WeakReference< MozzoMzFile > mzFile = null;
    private MozzoFullscreenRealVideoView view;
    public RelativeLayout rel;

    public boolean dispatchTouchEvent(MotionEvent me) {
        // The gesture filter sees the event first, but normal dispatch still runs afterwards.
        if (view != null && view.gestureFilter != null) view.gestureFilter.onTouchEvent(me);

        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Activity creation
        super.onCreate(savedInstanceState);
        // After the process was restarted, the caller's references are gone: nothing to play.
        if (component == null || component.get() == null || mzFile == null || mzFile.get() == null) {
            // The view is never created on this path, so the null checks in dispatchTouchEvent and
            // onDestroy skip it.
            finish();
            return;
        }

        // Forcing fullscreen viewing and removing title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Container params
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams
        (
            RelativeLayout.LayoutParams.FILL_PARENT,
            RelativeLayout.LayoutParams.FILL_PARENT
        );


        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {

        }

        // The view receives this activity as its context, which its gesture filter casts to
        // Activity.
        view = new MozzoFullscreenRealVideoView(this, component.get(), mzFile.get());

        rel = new RelativeLayout(this);
        rel.setGravity(Gravity.CENTER);
        rel.addView(view);
        // Container view creation
        this.setContentView(rel, layoutParam);


    }

    /*
     * Unloads the view when destroying the activity
     */
    public void onDestroy() {
        if (view != null) {
            // Releases the view's media player before the activity goes away.
            view.unload();
        }
        super.onDestroy();
    }
}
