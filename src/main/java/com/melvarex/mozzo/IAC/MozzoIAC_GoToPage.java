/*
 * Defines a component that turns the magazine to a set page when it is activated. It can be built
 * from JSON or directly in code from a rectangle and an image. Its optional overlay, either an
 * effect or a foreground image, is registered as a mask view when the page's views are set up.
 * Activation passes the page change to MozzoMagView.goToPage.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoMaskView;
import com.melvarex.mozzo.zones.MozzoZoneRectangle;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_GoToPage extends MozzoIAComponent
{
    public int destPage;
    public boolean noFlipAnim;

    public MozzoIAC_GoToPage(Context context, JSONObject json, MozzoMzFile mzFile, int pageNum) throws JSONException
    {
        super(context, json, mzFile, pageNum);
    }

    /**
     * Builds the component without JSON, so every base field is set here. The picto argument
     * becomes the foreground image rather than picto, and the flip animation values are zeroed.
     */
    public MozzoIAC_GoToPage(Context context, int pageDest, String picto,int x,int y,int width,int height, MozzoMzFile mzFile)
    {
        super(context, mzFile);

        name = "";
        zone = new MozzoZoneRectangle(x,y,width,height);
        this.picto = null;
        activateWithPicto = false;
        effect = null;
        opacity = 100;
        backColor = 0xFF000000;
        autostart = false;
        permanent = false;
        foregroundImage = picto;
        eventsDisabled = false;
        flipAnimType = 0;
        flipAnimDirection = 0;
        flipAnimSpeed = 0;

        destPage = pageDest;
    }

    @Override
    protected void initSpecific(JSONObject json) throws JSONException
    {
        JSONObject jsonProperties = json.getJSONObject("Properties");

        try
        {
            // The JSON page number is one higher than destPage, so "5" gives 4; a missing or
            // non-numeric value falls back to 1.
            destPage = Integer.parseInt(jsonProperties.getString("Page")) - 1;
        }
        catch (Exception ex)
        {
            destPage = 1;
        }

        try
        {
            noFlipAnim = jsonProperties.getBoolean("NoFlipAnim");
        }
        catch (JSONException e)
        {
            noFlipAnim = false;
        }

        // This is set after the properties are read, whatever the JSON said.
        permanent = true;
    }

    @Override
    public void initializeForView(MozzoPage page, MozzoMagView magView, int layer)
    {
        super.initializeForView(page, magView, layer);

        // The test reads as (effect is set and is not "None") or a foreground image exists; either
        // case needs a mask view.
        if(effect != null && !effect.equals("None") || foregroundImage != null)
        {
            MozzoMaskView maskView = new MozzoMaskView(context, page, this, magView, foregroundImage, null);
            magView.addMaskView(maskView, page);
        }
   }

    @Override
    public void activate(MozzoMagView parent, MozzoPage page, boolean animation)
    {
        super.activate(parent, page, animation);
        parent.goToPage(destPage, noFlipAnim);
    }

    public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button parent) {}
}
