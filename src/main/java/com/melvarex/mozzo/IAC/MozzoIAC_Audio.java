/*
 * Builds an audio component from its JSON: the component's URL, volume and loop flag come from its
 * "Properties" object. On activation it adds a MozzoAudioView for itself to the magazine view.
 * Opening it from a fullscreen button activates it on the controller's view without animation.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoAudioView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component that plays a sound, a file of the content or an http address, when activated.
 */
public class MozzoIAC_Audio extends MozzoIAComponent
{
    public String URL;
    public int volume;
    public boolean loop;

    public MozzoIAC_Audio(Context context, JSONObject json, MozzoMzFile mzFile, int pageNum) throws JSONException
    {
        super(context, json, mzFile, pageNum);
    }

    @Override
    protected void initSpecific(JSONObject json) throws JSONException
    {
        // A missing "Properties" object or "URL" throws JSONException, which the factory logs and
        // turns into a null component. When "Volume" is absent it is 100, and when "Loop" is
        // absent it is false.
        JSONObject jsonProperties = json.getJSONObject("Properties");
        URL = jsonProperties.getString("URL");
        volume = jsonProperties.optInt("Volume", 100);
        loop = jsonProperties.optBoolean("Loop", false);
    }

    @Override
    public void activate(MozzoMagView parent, MozzoPage page, boolean animation)
    {
        super.activate(parent, page, animation);

        // The view gets the component itself, so it reads URL, volume and loop from these public
        // fields.
        MozzoAudioView audio = new MozzoAudioView(context, page, this, parent);
        parent.addComponentView(audio, animation);
    }

    public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button parent)
    {
        // Only the controller's magView and the page are used; the context and the parent button
        // play no part here.
        activate(controller.magView, page, false);
    }
}
