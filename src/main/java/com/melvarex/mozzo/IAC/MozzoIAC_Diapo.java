/*
 * Slideshow component: initSpecific reads picture URLs, credits, scale and align types, and
 * optional page-control, autoplay and linked-slideshow settings from "Properties". activate shows
 * the slideshow inline through a MozzoDiapoView. toFullscreen hands this component to the
 * MozzoFullscreenDiapo activity through a static weak reference and then starts that activity.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.content.Intent;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenDiapo;
import com.melvarex.mozzo.views.MozzoDiapoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Diapo extends MozzoIAComponent {
    /**
     * Picture URLs in JSON order; credits is filled the same way from its own array, and nothing
     * here checks that the two arrays have the same length.
     */
    public ArrayList<String> pictures;
    public ArrayList<String> credits;
    public String scaleType;
    public String alignType;
    public boolean pageControl;
    public boolean autoPlay;
    public float autoPlayDelay;
    /**
     * Starts null and is not assigned anywhere in this class.
     */
    public MozzoIAC_DiapoGroup group = null;
    /**
     * Raw "LinkedDiaporamas" array, kept unparsed, or null when the key is absent.
     */
    public JSONArray diapoLinkedName;
    // Picture the slideshow shows when it goes fullscreen
    public int currentPicture;

    public MozzoIAC_Diapo(Context context, JSONObject jsonComponent, MozzoMzFile mzFile, int pageNum) throws JSONException {
        super(context, jsonComponent, mzFile, pageNum);

    }

    @Override
    public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated) {
        super.activate(magView, page, closeOtherActivated);

        MozzoDiapoView diapo = new MozzoDiapoView(context, page, this, magView);
        magView.addComponentView(diapo, closeOtherActivated);
    }

    @Override
    protected void initSpecific(JSONObject jsonContent) throws JSONException {
        JSONObject properties = jsonContent.getJSONObject("Properties");

        // Picture urls
        JSONArray pictures = properties.getJSONArray("Pictures");
        this.pictures = new ArrayList<String>();

        // The local pictures array shadows the field, hence the explicit this.pictures.
        for (int i = 0, i_end = pictures.length(); i < i_end; ++i) {
            this.pictures.add(pictures.getString(i));
        }
        // picture credits
        JSONArray credits = properties.getJSONArray("Credits");
        this.credits = new ArrayList<String>();
        for (int i = 0, i_end = credits.length(); i < i_end; ++i) {
            this.credits.add(credits.getString(i));
        }


        // ScaleType and AlignType are required; a missing key aborts initialization with
        // JSONException.
        scaleType = properties.getString("ScaleType");
        alignType = properties.getString("AlignType");

        try {
            // Any failure, including a missing key, means no page control, and only the exact
            // string "true" enables it.
            pageControl = properties.getString("HasPageControl").equals("true");
        } catch (Exception e) {
            pageControl = false;
        }

        try {
            autoPlay = properties.getString("AutoPlay").equals("true");
            // If the delay is missing or not a number, autoPlay is set back to false even when
            // "AutoPlay" was "true"; for example "true" with "2.5" gives autoPlay true and a 2.5
            // delay, while "true" with "fast" gives false.
            autoPlayDelay = Float.parseFloat(properties.getString("AutoPlayDelay"));
        } catch (Exception e) {
            autoPlay = false;
        }

        try {
            diapoLinkedName = properties.getJSONArray("LinkedDiaporamas");
        } catch (Exception e) {
            diapoLinkedName = null;
        }

    }

    @Override
    public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender) {
        // doNotDestroy is set before the activity starts; the activity reaches this component only
        // through the WeakReference, which does not keep it alive by itself.
        controller.doNotDestroy = true;
        MozzoFullscreenDiapo.component = new WeakReference<MozzoIAComponent>(this);
        Intent intent = new Intent(context, MozzoFullscreenDiapo.class);
        context.startActivity(intent);
    }
}
