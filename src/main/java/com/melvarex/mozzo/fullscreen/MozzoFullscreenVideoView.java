/*
 * Shows a hosted video in a full-screen WebView, built around a layout in which the page's own
 * full-screen view can take the WebView's place. The constructor inflates a frame with a main
 * content area, which holds this WebView, and a custom-view container, then wraps both in mLayout.
 * loadUrlInComponent picks an embed URL or inline HTML from the component's platform. When the
 * page asks for a full-screen view, the chrome client hides the WebView and shows that view in the
 * container, and onHideCustomView reverses this. Callers add getLayout() to their screen, call
 * loadUrlInComponent, and call unload when done.
 */
package com.melvarex.mozzo.fullscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.MozzoConsts;

public class MozzoFullscreenVideoView extends WebView {

	private Context mContext;

	private MozzoIAC_Video component;
	/**
	 * Receives the full-screen view the page hands over, and is set to GONE again once that view
	 * is hidden.
	 */
	private FrameLayout mCustomViewContainer;

	/**
	 * Non-null only while a page's full-screen view is shown; onShowCustomView rejects a second
	 * view while it is set, and onKeyDown skips history navigation.
	 */
	private View mCustomView;
	/**
	 * Kept so onHideCustomView can tell the WebView that the full-screen view has gone.
	 */
	private WebChromeClient.CustomViewCallback mCustomViewCallback;

	private FrameLayout mContentView;

	private FrameLayout mBrowserFrameLayout;

	/**
	 * Root returned by getLayout; nothing here attaches it to a parent, so the caller must add it
	 * to the screen.
	 */
	private FrameLayout mLayout;
	private MyWebChromeClient mWebChromeClient;
	/**
	 * Assigned only by the completion listener of a VideoView moved into the full-screen
	 * container; the touch listener and unload stop it if it is playing.
	 */
	private MediaPlayer mediaPlayer;
	static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	static final String TAG = "Mozzo Fullscreen VideoView";
	/**
	 * Takes the whole link, while the Vimeo pattern takes the link as an id and the YouTube
	 * pattern takes a tag taken from the link.
	 */
	private final String dailyMotionUrl = "%s?html=1&fullscreen=1&autoPlay=1";
	private final String youTubeUrl = "http://www.youtube.com/embed/%s?autoplay=1";
	private final String vimeoUrl = "http://player.vimeo.com/video/%s?autoplay=1";

	public MozzoFullscreenVideoView(Context context, MozzoIAC_Video component) {
		super(context);
		this.component = component;
		init(context);

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// We stop the stream whenever it's tapped
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				// Returning false leaves the tap to the WebView's normal handling.
				return false;
			}
		});
	}

	@SuppressLint("NewApi")
	private void init(Context context) {
		// use a software layer from KitKat on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		this.mContext = context;
		// The context must be an Activity, or this cast throws ClassCastException; the title and
		// progress callbacks cast it the same way.
		Activity a = (Activity) mContext;

		mLayout = new FrameLayout(context);

		// Inflated without a root, so its size comes from COVER_SCREEN_PARAMS when it is added to
		// mLayout.
		mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(a).inflate(MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN, null);
		mContentView = (FrameLayout) mBrowserFrameLayout.findViewById(MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN_MAIN_CONTENT);
		mCustomViewContainer = (FrameLayout) mBrowserFrameLayout.findViewById(MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN_CUSTOM_CONTENT);

		mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);

		mWebChromeClient = new MyWebChromeClient();
		setWebChromeClient(mWebChromeClient);
		setWebViewClient(new MyWebViewClient());
		WebSettings settings = this.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

        settings.setSaveFormData(true);
		settings.setJavaScriptEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setDomStorageEnabled(true);

		settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);

		// attach the component layout to the component screen layout
		mContentView.addView(this);
	}

	public void loadUrlInComponent() {
		if (component.plateforme.equals("YouTube")) {
			loadUrl(String.format(youTubeUrl, component.getYouTubeTagFromLink()));
		} else if (component.plateforme.equals("DailyMotion")) {
			loadUrl(String.format(dailyMotionUrl, component.link));
		} else if (component.plateforme.equals("Vimeo")) {
			Log.e("Vimeo url", String.format(vimeoUrl, component.link));
			loadUrl(String.format(vimeoUrl, component.link));
		} else if (component.plateforme.equals("BrightCove")) {
			// Loaded before any layout: the player fills the screen.
			String w = Integer.toString(getResources().getDisplayMetrics().widthPixels);
			// Screen size in pixels becomes the player's width and height parameters.
			String h = Integer.toString(getResources().getDisplayMetrics().heightPixels);
			StringBuilder brightCoveUrl = new StringBuilder("<html><head/><body style=\"margin:0;\"><div style=\"display:none\"></div>");
			brightCoveUrl.append("<script language=\"JavaScript\" type=\"text/javascript\" src=\"http://admin.brightcove.com/js/BrightcoveExperiences.js\"></script>");
			brightCoveUrl.append("<object id=\"myVideo\" class=\"BrightcoveExperience\"><param name=\"bgcolor\" value=\"#FFFFFF\" />");
			brightCoveUrl.append("<param name=\"width\" value=\"" + w + "\" />");
			brightCoveUrl.append("<param name=\"height\" value=\"" + h + "\" />");
			brightCoveUrl.append("<param name=\"playerID\" value=\"" + component.brightCoveId + "\" />");
			brightCoveUrl.append("<param name=\"playerKey\" value=\"" + component.brightCoveKey + "\" />");
			brightCoveUrl.append("<param name=\"isVid\" value=\"true\" />");
			brightCoveUrl.append("<param name=\"isUI\" value=\"true\" />");
			brightCoveUrl.append("<param name=\"dynamicStreaming\" value=\"true\" /> ");
			brightCoveUrl.append("<param name=\"@videoPlayer\" value=\"" + component.link + "\" /> ");
			brightCoveUrl.append("</object>");
			brightCoveUrl.append("<script type=\"text/javascript\">brightcove.createExperiences();</script></body></html>");
			// The page is loaded as data without a base URL, which is why the player script is
			// named by its absolute address.
			loadData(brightCoveUrl.toString(), "text/html", "utf-8");
		} else if (component.plateforme.equals("Explicit")) {
            // The link is loaded exactly as given.
            loadUrl(component.link);
		}
	}

	public FrameLayout getLayout() {
		return mLayout;
	}

	private class MyWebChromeClient extends WebChromeClient {

		private View mVideoProgressView;

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// if a view already exists then immediately terminate the new one
			MozzoFullscreenVideoView.this.setVisibility(View.GONE);
			// A second request is closed at once through its callback, and the view already shown
			// is kept.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}

			mCustomViewContainer.addView(view);
			mCustomView = view;
			mCustomViewCallback = callback;
			mCustomViewContainer.setVisibility(View.VISIBLE);

			if (view instanceof FrameLayout) {

				FrameLayout parentFrame = (FrameLayout) view;
				// A VideoView found as the focused child is moved directly into the container; it
				// must be removed from its parent first because a view can have only one parent.
				if (parentFrame.getFocusedChild() instanceof VideoView) {
					VideoView video = (VideoView) parentFrame.getFocusedChild();
					parentFrame.removeView(video);
					mCustomViewContainer.addView(video);
					video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							// Stored when playback finishes so the touch listener and unload can
							// reach the player.
							mediaPlayer = mp;
						}
					});
				}
			}
		}

		@Override
		public View getVideoLoadingProgressView() {
			// Gives WebView an indeterminate spinner to show while the video loads.
			if (mVideoProgressView == null) {
				ProgressBar pb = new ProgressBar(getContext());
				pb.setIndeterminate(true);
				return pb;
			} else {
				return mVideoProgressView;
			}
		}

		@Override
		public void onHideCustomView() {
			// Does nothing when no full-screen view is shown, so repeated hideCustomView calls
			// have no effect.
			if (mCustomView == null) {
				return;
			}

			mCustomView.setVisibility(View.GONE);
			mCustomViewContainer.removeView(mCustomView);
			mCustomView = null;
			mCustomViewContainer.setVisibility(View.GONE);
			// Called only after the view has been removed, telling the WebView that its
			// full-screen view is gone.
			mCustomViewCallback.onCustomViewHidden();

			MozzoFullscreenVideoView.this.setVisibility(View.VISIBLE);
			Log.i(TAG, "set it to webVew");
		}

		@Override
		public Bitmap getDefaultVideoPoster() {
			// A blank 1x1 bitmap replaces the platform's default poster image.
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			Log.i(TAG, cm.lineNumber() + " > " + cm.toString());
			// Returning true marks the console message as handled after it has been logged.
			return true;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			Log.d(TAG, "onReceivedTitle");
			Activity a = (Activity) mContext;
			a.setTitle(title);
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			Log.d(TAG, "onProgressChanged. progress: " + progress);

			Activity a = (Activity) mContext;
			a.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, (progress * 100));
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// OK grants the origin access, while Cancel or dismissing the dialog denies it; the
			// false third argument means the choice is not remembered.
			new AlertDialog.Builder(mContext)
					.setMessage(origin + " would like to use your location.")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, true, false);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, false, false);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							callback.invoke(origin, false, false);
						}
					})
					.show();
		}
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(TAG, "shouldOverrideUrlLoading: " + url);
			// False lets the WebView load every URL itself.
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			Log.d(TAG, "onLoadResource. url: " + url);
			super.onLoadResource(view, url);
		}
	}

	/**
	 * Callers can pair this with hideCustomView to close a shown full-screen view, for example on
	 * back.
	 */
	public boolean inCustomView() {
		if (mCustomView != null) {
			return true;
		}
		return false;
	}

	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back steps through page history only when no full-screen view is shown; otherwise
			// the default key handling runs.
			if (mCustomView == null && canGoBack()) {
				goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops the playing media and destroys the web view
	 */
	public void unload() {
		// The player is stopped and released only if it is still playing.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		clearCache(false);
		// After this the WebView is destroyed and must not be used again.
		destroy();
		destroyDrawingCache();
	}
}
