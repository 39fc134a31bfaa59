/*
 * Defines a component that, when activated, adds a MozzoPanoramaView for itself to the magazine
 * view. The picture for that view is named by the required "Image" property, which initSpecific
 * reads.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoPanoramaView;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Panorama extends MozzoIAComponent
{
    public String picture360;

    public MozzoIAC_Panorama(Context context, JSONObject json, MozzoMzFile mzFile, int pageNum) throws JSONException
    {
        super(context, json, mzFile, pageNum);
    }

    @Override
    public void activate(MozzoMagView parent, MozzoPage page, boolean animation)
    {
        super.activate(parent, page, animation);

        MozzoPanoramaView panoramaView = new MozzoPanoramaView(context, page, this, parent);
        parent.addComponentView(panoramaView, animation);
    }

    @Override
    protected void initSpecific(JSONObject json) throws JSONException
    {
        JSONObject jsonProperties = json.getJSONObject("Properties");
        // Unlike the optional properties of other components, a missing "Image" throws
        // JSONException out of initSpecific.
        picture360 = jsonProperties.getString("Image");
    }

    public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button parent) {}
}
