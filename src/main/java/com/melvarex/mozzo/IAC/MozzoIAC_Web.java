/*
 * Shows a web interactivity component: initSpecific reads the URL, embed-rules flag and key names
 * from the JSON "Properties" object, then activate loads the page into an embedded web view and
 * toFullscreen opens a fullscreen activity or an email chooser. Both paths resolve the address
 * through constructUrlToInvoque. initSpecific runs inside the superclass constructor; these fields
 * have no initializers, so the values it sets are kept.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenWeb;
import com.melvarex.mozzo.views.MozzoWebView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Web extends MozzoIAComponent
{

	/**
	 * Set to an empty string when "URL" is missing, never null, because later code calls methods
	 * on it.
	 */
	public String url;
	/**
	 * Null when "Keys" is missing or empty, or when reading an element fails partway through;
	 * otherwise it holds names whose values are appended as query parameters.
	 */
	public ArrayList<String> keys;
	public boolean hasEmbedRules;
	
	public MozzoIAC_Web(Context context, JSONObject jsonContent, MozzoMzFile mzFile, int pageNum) throws JSONException
	{
		super(context, jsonContent, mzFile, pageNum);
	}
	
	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated)
	{
		super.activate(magView, page, closeOtherActivated);
		MozzoWebView webView = new MozzoWebView(magView.getContext(), page, this, magView);
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every mozzorules URL returns true, whether its rules parse or not, so the web
				// view never tries to load that scheme; any other URL returns false and loads
				// normally.
				if(hasEmbedRules && url.startsWith("mozzorules://")) {
					// The web view want to invoke some rules, passed as a url parameter
					String jsonRules = url.substring("mozzorules://".length());
	
					try {
						ArrayList<MozzoIAC_Rule> rules = MozzoIAC_Rule.getRuleFromJSON(new JSONArray(jsonRules), pageNum);
						if(rules != null && rules.size() > 0) {
							for (MozzoIAC_Rule rule : rules) {
								rule.apply(webView.magView);
							}
							return true;
						}
					} catch (Exception e) {
						// The parsing of the rules failed, but we don't want the page to try to load the
						// url that doesn't respect the http protocol.
						return true;
					}
					return true;
				}
				
				return false;
			}
		});
		// Passing true also drops disk-cached files, so each activation fetches the content again.
		webView.clearCache(true);
		webView.loadUrl(constructUrlToInvoque());
		magView.addComponentView(webView, closeOtherActivated);
	}
	
	/*
	 * This method checks the URL and return the correct URL to invoque in a web view. If local file
	 * it will return the url of the local cached file, it needed.
	 * 
	 */
	private String constructUrlToInvoque() {
		String result;
		if(url.startsWith("http://") || url.startsWith("https://")) {
			result = url;
		} else if (url.endsWith(".zip")) {
			// Example: url "game.zip" with contentId "42" resolves to the "42/game" directory, and
			// the result ends in "/index.html".
			File zipDir = MozzoFileProxy.getDir(mzFile.contentId + "/" + url.substring(0, url.length() - 4));
			result = "file://" + zipDir.getAbsolutePath() + "/index.html";
		} else {
			File localFile = MozzoFileProxy.getFile(url, mzFile.contentId);
			result =  "file://" + localFile.getAbsolutePath();
		}
		if (keys != null && keys.size() > 0) {
			String sParameters = "";
			boolean first = true;
			// If the URL already has a query, the first key is prefixed with '&'. Example: keys
			// [a, b] on "x.html" give "x.html?a=<encoded value>&b=<encoded value>".
			if (!result.contains("?")) {
				sParameters += "?";
			} else {
				first = false;
			}
			for (String key : keys) {
				if(!first)
					sParameters += "&" + key + "=" + Uri.encode(MozzoTextKeyManager.instance.getValueForKey(key));
				else
					sParameters += key + "=" + Uri.encode(MozzoTextKeyManager.instance.getValueForKey(key));
				first = false;
			}
			result += sParameters;
		}
		return result;
	}
	@Override
	protected void initSpecific(JSONObject jsonContent) throws JSONException {
		JSONObject properties = jsonContent.getJSONObject("Properties");
		
		try {
			url = properties.getString("URL");
		} catch (JSONException e) {
			// The url is not in the json, it can happen
			url = "";
		}
		
		try {
			hasEmbedRules = properties.getBoolean("EmbedRules");
		} catch (JSONException e) {
			hasEmbedRules = false;
		}
		try {
			JSONArray jsonKeys = properties.getJSONArray("Keys");
			if(jsonKeys != null && jsonKeys.length() > 0) {
				keys = new ArrayList<String>();
				for(int i = 0; i < jsonKeys.length(); i++) {
					keys.add(jsonKeys.getString(i));
				}
			}
		} catch (JSONException e) {
			keys = null;
		}
	}
	
	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender){
		controller.doNotDestroy = true;
		// The static weak reference lets the fullscreen activity reach this component without
		// keeping it alive.
		MozzoFullscreenWeb.component = new WeakReference<>(this);
		// A url containing "mailto:" opens a send chooser, with the text left after removing
		// "mailto:" as the recipient; any other url opens the fullscreen web activity.
		if(url.contains("mailto:")){
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { url.replace("mailto:", "") });
			context.startActivity(Intent.createChooser(intent, ""));	
		}else{
			Intent intent = new Intent(context, MozzoFullscreenWeb.class);
			intent.putExtra("url", constructUrlToInvoque());
			context.startActivity(intent);
		}
	}
}
