/*
 * Opens the reader fullscreen and fills MozzoConsts with the resource ids the library reads. It
 * then sizes the shared bitmap budget and opens a content in one of three ways: download then
 * open, open from storage, or open the embedded sample. Every touch reaches the magazine view's
 * gesture filter before normal dispatch. Dialog ids map to plain OK message dialogs, and the
 * controller is destroyed with the activity.
 */
package com.melvarex.mozzo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.melvarex.mozzo.IAC.MozzoExternalRuleListener;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoMzLoadedListener;

import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * The project's own start: hosts the reader and opens a content, from storage when the intent
 * names its "contentId" (downloaded first from the intent's "domain" when it is not on storage),
 * otherwise the embedded sample.
 */
public class MozzoReaderActivity extends Activity {

	/**
	 * Public so code outside the activity can reach the reader. It stays null until onCreate finds
	 * it in the inflated layout.
	 */
	public MozzoReaderController controller;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fullscreen with no title bar, as the fullscreen activities: the reader fills the screen,
		// so the gestures' screen coordinates are the reader's own.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The library takes its layout, view and drawable ids from these static fields, so they
		// are filled before setContentView inflates RES_LAYOUT_MOZZOREADER.
		MozzoConsts.RES_LAYOUT_MOZZOREADER = R.layout.mozzo_reader;
		MozzoConsts.RES_ID_READER_CONTROLLER = R.id.reader_controller;
		MozzoConsts.RES_ID_PAGE_BUTTON = R.id.page_button;
		MozzoConsts.RES_ID_PAGE_BAR = R.layout.mozzo_page_bar;
		MozzoConsts.RES_ID_CURRENT_PAGE_LABEL = R.id.current_page_label;
		MozzoConsts.RES_ID_PAGE_NAV_BAR = R.id.page_nav_bar;
		MozzoConsts.RES_DRAW_CLOSE = R.drawable.mozzo_close;
		MozzoConsts.RES_DRAW_BACKGROUND = R.drawable.mozzo_background;
		MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN = R.layout.mozzo_webview_video_fullscreen;
		MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN_MAIN_CONTENT = R.id.webview_video_main_content;
		MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN_CUSTOM_CONTENT = R.id.webview_video_custom_content;
		MozzoConsts.RES_RELATIVE_LAYOUT_FULLSCREEN_WEBVIEW = R.layout.mozzo_fullscreen_webview;
		MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW = R.id.fullscreen_webview;
		MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW_CLOSE_BUTTON = R.id.fullscreen_webview_close;
		MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW_LOADER = R.id.fullscreen_webview_loader;

		// A quarter of the heap for bitmaps; available starts with the whole budget.
		MozzoBitmapManager.instance.context = getApplicationContext();
		// For example, a max heap of 268435456 bytes gives MAX_SIZE 67108864.
		MozzoBitmapManager.instance.MAX_SIZE = (int) (Runtime.getRuntime().maxMemory() / 4);
		MozzoBitmapManager.instance.available = MozzoBitmapManager.instance.MAX_SIZE;

		setContentView(MozzoConsts.RES_LAYOUT_MOZZOREADER);
		controller = (MozzoReaderController) findViewById(MozzoConsts.RES_ID_READER_CONTROLLER);

		// Opens the page navigator only when a content is loaded and no navigator is already
		// showing; otherwise a tap does nothing.
		findViewById(MozzoConsts.RES_ID_PAGE_BUTTON).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (controller.magView != null && controller.pageNav == null) {
					controller.pageNavigation();
				}
			}
		});

		// The host's part of an external rule: show what the rule says.
		MozzoExternalRuleListener externalRuleListener = new MozzoExternalRuleListener() {
			public void evaluateRule(String rule) {
				Toast.makeText(MozzoReaderActivity.this, rule, Toast.LENGTH_LONG).show();
			}
		};

		Intent intent = getIntent();
		// Both flags are false when the intent does not carry them.
		boolean slideMode = intent.getBooleanExtra("slideMode", false);
		boolean scrollMode = intent.getBooleanExtra("scrollMode", false);
		String contentId = intent.getStringExtra("contentId");
		String domain = intent.getStringExtra("domain");
		// A download happens only when a content id and a domain are both given and "<id>.mz" is
		// not on storage. For example, "dl1" with a domain and no dl1.mz is downloaded, while an
		// existing dl1.mz opens directly even when a domain is given.
		if (contentId != null && domain != null && !MozzoFileProxy.getFile(contentId + ".mz").exists()) {
			download(contentId, domain, externalRuleListener, slideMode, scrollMode);
		} else if (contentId != null) {
			controller.init(contentId, "", "", "", externalRuleListener, true, slideMode, scrollMode);
		} else {
			// With no contentId the embedded sample opens; the rule listener is attached
			// afterwards, and only if the sample produced a magView.
			controller.initFromEmbedded(R.raw.mozzo_sample, slideMode, scrollMode, false);
			if (controller.magView != null) {
				controller.magView.externalRuleListener = externalRuleListener;
			}
		}
	}

	/**
	 * Downloads the .mz and the interactivities of a content, unpacks the interactivities into the
	 * content's folder, nested archives included, then opens the content.
	 */
	private void download(final String contentId, String domain, final MozzoExternalRuleListener externalRuleListener, final boolean slideMode, final boolean scrollMode) {
		// A 0 to 100 horizontal bar, handed to the download so it can report how far the transfer
		// has gone.
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.downloading));
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMax(100);
		progress.show();
		new MozzoMzFile(contentId, domain, "", "").download(progress, this, new MozzoMzLoadedListener() {
			public void onMzLoaded(MozzoMzFile mz) {
				try {
					// The interactivities archive is "<id>_1.zip". It is unpacked into the
					// content's folder, then unzipRecursive expands archives found inside it; the
					// tests expect a quiz.zip entry to become a quiz folder.
					ZipFile zip = new ZipFile(MozzoFileProxy.getFile(contentId + "_1.zip"));
					MozzoFileProxy.unzipInDir(MozzoFileProxy.getDir(contentId), zip);
					zip.close();
					MozzoFileProxy.unzipRecursive(MozzoFileProxy.getDir(contentId));
				} catch (IOException e) {
					// A missing or unreadable archive is only logged; the content still opens,
					// without its interactivities.
					Log.e("MOZZO", "IOException caught while unpacking interactivities", e);
				}
				// The listener may run off the UI thread, so the reader is initialised through
				// runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {
						controller.init(contentId, "", "", "", externalRuleListener, true, slideMode, scrollMode);
					}
				});
			}

			// On failure the progress dialog is closed and the error dialog shown. The controller
			// is never initialised, so magView stays null.
			public void onMzLoadError(boolean isKindleFire) {
				runOnUiThread(new Runnable() {
					public void run() {
						progress.dismiss();
						showDialog(MozzoConsts.DIAG_ERROR_DL_MZ);
					}
				});
			}
		}, true);
	}

	/**
	 * The gesture filter sees each touch before normal dispatch, which goes on regardless. The
	 * null checks cover touches before a content has opened, or when none opens.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (controller != null && controller.magView != null) {
			controller.magView.gestureFilter.onTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each known id maps to one message string in a dialog with a single OK button; unknown
		// ids go to the platform's handling.
		int message;
		switch (id) {
		case MozzoConsts.DIAG_NOT_ENOUGH_SPACE_MZ: message = R.string.diag_not_enough_space_mz; break;
		case MozzoConsts.DIAG_ERROR_DL_MZ: message = R.string.diag_error_dl_mz; break;
		case MozzoConsts.NO_CONNEXION: message = R.string.diag_no_connexion; break;
		case MozzoConsts.DIAG_VIDEO_ERROR: message = R.string.diag_video_error; break;
		case MozzoConsts.ERROR_INIT_MAG: message = R.string.diag_error_init_mag; break;
		case MozzoConsts.ERROR_LOADING_IA: message = R.string.diag_error_loading_ia; break;
		case MozzoConsts.DIAG_ERROR_LOAD_MZ: message = R.string.diag_error_load_mz; break;
		default: return super.onCreateDialog(id);
		}
		return new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
	}

	@Override
	protected void onDestroy() {
		// Releases the reader before the activity itself is torn down.
		controller.destroy();
		super.onDestroy();
	}
}
