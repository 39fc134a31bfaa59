/*
 * Interactive component for a 3D object, configured from JSON: initSpecific takes the "Zip" entry
 * of the "Properties" object, and activate runs the base activation, then wraps this component in
 * a Mozzo3DObjectView that it adds to the given MozzoMagView.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.Mozzo3DObjectView;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_3DObj extends MozzoIAComponent {

    public String zipFilename;

    public MozzoIAC_3DObj(Context context, JSONObject jsonComponent, MozzoMzFile mzFile, int pageNum) throws JSONException {
        super(context, jsonComponent, mzFile, pageNum);
    }

    @Override
    public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated) {
        super.activate(magView, page, closeOtherActivated);
        Mozzo3DObjectView objectView = new Mozzo3DObjectView(context, page, this, magView);
        magView.addComponentView(objectView, closeOtherActivated);
    }

    @Override
    protected void initSpecific(JSONObject jsonContent) throws JSONException {
        JSONObject properties = jsonContent.getJSONObject("Properties");
        // getString throws JSONException when "Zip" is absent, so a missing entry fails
        // initialization instead of leaving zipFilename null.
        zipFilename = properties.getString("Zip");
    }

    /**
     * Does nothing, so a fullscreen button linked to a 3D object only closes the activated
     * components before this call.
     */
    @Override
    public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender) {

    }

}
