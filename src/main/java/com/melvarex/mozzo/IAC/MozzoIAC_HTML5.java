package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.views.MozzoWebView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_HTML5 extends MozzoIAComponent
{
    public String zipfile;
    public boolean hasEmbedRules;
    /**
     * This stays null unless the JSON holds a non-empty Keys array.
     */
    public ArrayList<String> keys;

    public MozzoIAC_HTML5(Context context, JSONObject json, MozzoMzFile mzFile, int pageNum) throws JSONException
    {
        super(context, json, mzFile, pageNum);
    }

    @Override
    public void activate(MozzoMagView parent, MozzoPage page, boolean animation)
    {
        // The directory name is the zip name with its last four characters cut off, so "quiz.zip"
        // gives "quiz". Math.max stops a name shorter than four characters from producing a
        // negative end index.
        MozzoWebView web = new MozzoWebView(context, page, this, parent);

        //Find path of file
        File root = MozzoFileProxy.getDir(this.mzFile.contentId+"/"+zipfile.substring(0, Math.max(0, zipfile.length() - 4)));
        //Generate URL
        String sUrl = "file://"+root.getAbsolutePath()+"/index.html";

        if(keys != null && keys.size() > 0)
        {
            // Key values are URL encoded. With keys a and b holding 1 and 2, this gives
            // index.html?a=1&b=2.
            String sParameters = "";
            boolean first = true;

            // At this point sUrl ends in index.html, so the separator is normally "?"; the else
            // branch continues an existing query with "&" instead.
            if (!sUrl.contains("?"))
                sParameters = "?";
            else
                first = false;

            for(String key : keys)
            {
                if (!first)
                    sParameters += "&" + key + "=" + Uri.encode(MozzoTextKeyManager.instance.getValueForKey(key));
                else
                    sParameters += key + "=" + Uri.encode(MozzoTextKeyManager.instance.getValueForKey(key));

                first = false;
            }
            sUrl += sParameters;
        }

        web.setInitialScale(1);
        // Each console message is logged with its line and source, and returning true marks it as
        // handled.
        web.setWebChromeClient(new WebChromeClient() {
            private static final String TAG = "DebugWebChromeClient";

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
            {
                Log.d(TAG, consoleMessage.lineNumber() + ": " + consoleMessage.message() + " - " + consoleMessage.sourceId());
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, int error, String description, String failingUrl)
            {
                // A load error is logged; the web view shows its own error page.
                Log.e("MOZZO", "HTML5 load error " + error + " " + description + " - " + failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                //Handle embed rules
                if(hasEmbedRules && url.startsWith("mozzorules://"))
                {
                    String sRules = url.substring(13); //cut the mozzorules:// to left only the rules JSON String

                    try
                    {
                        JSONArray jsonRules = new JSONArray(sRules);
                        // The rules are built with this component's pageNum, so their destinations
                        // are looked up on the same page.
                        ArrayList<MozzoIAC_Rule> rules = MozzoIAC_Rule.getRuleFromJSON(jsonRules, pageNum);

                        if (rules != null && rules.size() > 0)
                        {
                            for (MozzoIAC_Rule rule : rules)
                                rule.apply(web.magView);
                        }
                    }
                    catch (Exception ex)
                    {
                        // A malformed rule array is logged and dropped, and the navigation is
                        // still consumed below.
                        Log.e("MOZZO", "Embedded rules not applied: " + sRules, ex);
                    }

                    // Returning true stops the web view from trying to load the custom scheme;
                    // every other URL returns false and loads normally.
                    return true;
                }
                else
                    return false;
            }
        });

        // Passing true also clears disk-cached files, so content that changed on disk is read
        // again.
        web.clearCache(true);
        web.loadUrl(sUrl);

        parent.addComponentView(web, animation);

    }

    public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button parent) {}

    @Override
    protected void initSpecific(JSONObject json) throws JSONException
    {
        JSONObject jsonProperties = json.getJSONObject("Properties");

        try
        {
            zipfile = jsonProperties.getString("Zip");
        }
        catch (JSONException e)
        {
           zipfile = "";
        }

        try
        {
            hasEmbedRules = jsonProperties.getBoolean("EmbedRules");
        }
        catch (JSONException e)
        {
            hasEmbedRules = false;
        }

        try
        {
            JSONArray jsonkeys = jsonProperties.getJSONArray("Keys");

            // An empty array leaves keys null, and a failure while reading any entry makes the
            // catch discard the whole list.
            if (jsonkeys != null && jsonkeys.length() > 0)
            {
                keys = new ArrayList<String>();

                for (int i = 0; i < jsonkeys.length(); i++)
                {
                    keys.add(jsonkeys.getString(i));
                }
            }
        }
        catch (JSONException e)
        {
            keys = null;
        }
    }
}
