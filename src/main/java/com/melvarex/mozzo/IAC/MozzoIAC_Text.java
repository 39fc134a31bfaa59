/*
 * Defines a component that shows a fixed HTML body. initSpecific reads the required "Body"
 * property, and activation loads that body into a MozzoWebView at 100 percent scale and adds the
 * view to the magazine view.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Text extends MozzoIAComponent
{
    public String body;

    public MozzoIAC_Text(Context context, JSONObject json,MozzoMzFile mzFile, int pageNum) throws JSONException
    {
        super(context, json, mzFile, pageNum);
    }

    @Override
    protected void initSpecific(JSONObject json) throws JSONException
    {
        JSONObject jsonProperties = json.getJSONObject("Properties");
        // A missing Body throws JSONException out of initSpecific instead of falling back to a
        // default.
        body = jsonProperties.getString("Body");
    }

    @Override
    public void activate(MozzoMagView parent, MozzoPage page, boolean animation)
    {
        super.activate(parent, page, animation);

        MozzoWebView web = new MozzoWebView(context, page, this, parent);

        web.setInitialScale(100);
        // loadData would treat characters such as '#' or '%' in body as URL syntax.
        web.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);

        parent.addComponentView(web, animation);
    }

    public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button parent) {}
}
