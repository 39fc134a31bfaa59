/*
 * Shows a full-screen WebView that loads the intent's "url" extra with JavaScript enabled. The
 * loading indicator is hidden when a page finishes, and the close button finishes the activity.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.mozzo.IAC.MozzoIAC_Web;
import com.melvarex.mozzo.MozzoConsts;

import java.lang.ref.WeakReference;

/*
 * Activity showing a web component fullscreen; the page comes from the "url" extra
 */
public class MozzoFullscreenWeb extends Activity {
    public static WeakReference< MozzoIAC_Web > component = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MozzoConsts.RES_RELATIVE_LAYOUT_FULLSCREEN_WEBVIEW);

        final View loader = findViewById(MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW_LOADER);
        WebView webView = (WebView) findViewById(MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished page load, later navigations included; hiding a loader
                // that is already gone changes nothing.
                loader.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));

        // Closing only finishes the activity; nothing from the page is kept or handed back.
        findViewById(MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW_CLOSE_BUTTON).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
