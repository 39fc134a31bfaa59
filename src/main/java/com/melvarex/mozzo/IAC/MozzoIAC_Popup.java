package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoZoomPopupView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component that shows its zone of the page zoomed in a popup over the page.
 */
public class MozzoIAC_Popup extends MozzoIAComponent
{
    public MozzoIAC_Popup(Context context, JSONObject json, MozzoMzFile mzFile, int pageNum) throws JSONException
    {
        super(context, json, mzFile, pageNum);
    }

    /**
     * A popup reads no properties. It shows only its own zone of the page.
     */
    @Override
    protected void initSpecific(JSONObject json) throws JSONException
    {
    }

    @Override
    public void activate(MozzoMagView parent, MozzoPage page, boolean animation)
    {
        super.activate(parent, page, animation);

        MozzoZoomPopupView popup = new MozzoZoomPopupView(context, page, this, parent);
        parent.addComponentView(popup, animation);
        // The popup gets every gesture, so it pans and a tap outside it closes it; closeActivated
        // sets this back.
        parent.routeEventsToActivated = true;
    }

    /**
     * A popup has no fullscreen form, so this does nothing.
     */
    public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button parent) {}
}
