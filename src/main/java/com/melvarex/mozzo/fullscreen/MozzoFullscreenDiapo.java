package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.mozzo.IAC.MozzoIAC_Diapo;
import com.melvarex.mozzo.IAC.MozzoIAComponent;

import java.lang.ref.WeakReference;

/*
 * Activity for fullscreen diaporama
 */
public class MozzoFullscreenDiapo extends Activity {
    /**
     * Set by the caller before this activity starts.
     */
    public static WeakReference< MozzoIAComponent > component = null;
    /**
     * Stays null when onCreate finishes early, which is why dispatch and onDestroy check it.
     */
    private MozzoFullscreenDiapoView view;

    public boolean dispatchTouchEvent(MotionEvent me) {
        // Before the view exists, touches are dispatched as usual.
        if (view != null && view.gestureFilter != null) view.gestureFilter.onTouchEvent(me);

        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the process was restarted, the caller's reference is gone: nothing to show.
        if (component == null || component.get() == null) {
            finish();
            return;
        }

        // Forcing fullscreen viewing and removing title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The cast fails unless the caller set a MozzoIAC_Diapo.
        view = new MozzoFullscreenDiapoView(this, (MozzoIAC_Diapo) component.get());
        this.setContentView(view);
    }

    /*
     * Unloads the view when destroying the activity
     */
    public void onDestroy() {
        if (view != null) {
            view.unload();
        }
        super.onDestroy();
    }
}
