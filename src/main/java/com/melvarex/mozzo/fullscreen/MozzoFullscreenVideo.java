/*
 * The activity shows a MozzoFullscreenVideoView fullscreen for a video component taken from a
 * static weak reference that the caller sets before launch. Pause, resume and destroy are
 * forwarded to the view through WebView methods called by reflection. The view loads the
 * component's URL during onCreate, and on destroy it is unloaded.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * Activity for fullscreen video
 */
public class MozzoFullscreenVideo extends Activity {
	/**
	 * Being weak, the reference lets the component be collected, after which onCreate finishes at
	 * once.
	 */
	public static WeakReference < MozzoIAC_Video > component = null;
	private MozzoFullscreenVideoView view;
	
	public boolean dispatchTouchEvent(MotionEvent me) {
		return super.dispatchTouchEvent(me);		
	}
	
	// Calls a WebView lifecycle method through reflection
	private void callHiddenWebViewMethod(String name){
	    // Does nothing until the view exists, and any reflection failure is swallowed, so a
	    // missing method is a silent no-op.
	    if( view != null )
	        try{
	            // getMethod finds only a public method of that name taking no parameters.
	            Method method = WebView.class.getMethod(name);
	            method.invoke(view);
	        }
	        catch(NoSuchMethodException nsme){}
	        catch(IllegalAccessException iae){}
	        catch(InvocationTargetException ite){}
	}

	@Override
	public void onPause(){
	    super.onPause();
	    callHiddenWebViewMethod("onPause");
	}

	@Override
	public void onResume(){
	    super.onResume();
	    callHiddenWebViewMethod("onResume");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Activity creation
		super.onCreate(savedInstanceState);
		// After the process was restarted, the caller's reference is gone: nothing to play.
		if (component == null || component.get() == null) {
			// The view stays null on this path, so the lifecycle forwarding in onPause, onResume
			// and onDestroy does nothing.
			finish();
			return;
		}

		// Forcing fullscreen viewing and removing title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,     
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		view = new MozzoFullscreenVideoView(this, component.get());
		// The hardware acceleration flag is set only on Honeycomb and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Hardware acceleration
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		// The URL is loaded before the view's layout becomes the content view.
		view.loadUrlInComponent();
		this.setContentView(view.getLayout());
	}

	/*
	 * Unloads the view when destroying the activity
	 */
	public void onDestroy() {
		if (view != null) {
			view.loadUrl("");
			view.unload();
		}
		// Runs even when the view was never created, since the helper checks for null itself.
		callHiddenWebViewMethod("onDestroy");
		super.onDestroy();
	}
}
