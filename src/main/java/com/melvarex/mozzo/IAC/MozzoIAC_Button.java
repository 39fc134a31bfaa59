/*
 * Tappable component that, on activation, applies its rules and then either sends one embedded
 * component fullscreen or activates a list of named components on the page. initSpecific parses
 * "Properties": when both "Fullscreen" and "Fullpage" are "false" it collects component names from
 * "LinkedComponent" and "LinkedComponents"; otherwise it builds the linked component from a nested
 * "LinkedComponent" object through MozzoIAComponentFactory. initializeForView adds a MozzoMaskView
 * when an effect or an off image is set, and onTouch asks that mask to lay out again before the
 * base handling.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoMaskView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Button extends MozzoIAComponent {

    /**
     * Names of components to activate; filled only in the non-fullscreen branch, and an empty list
     * rather than null once initSpecific has run.
     */
    public ArrayList<String> linkedComponents;
    public ArrayList<MozzoIAC_Rule> rules;
    public boolean fullscreen;
    /**
     * Built from the nested JSON only when fullscreen is true; if the factory returns null,
     * activate falls through to linkedComponents, which is then empty.
     */
    public MozzoIAComponent linkedComponentObj;
    public MozzoMaskView maskView;
    public String buttonImageOff;
    public String buttonImageOn;

    public MozzoIAC_Button(Context context, JSONObject jsonContent, MozzoMzFile mzFile, MozzoPage currentPage, MozzoMagView magView, int pageNum) throws JSONException {
        super(context, jsonContent, mzFile, pageNum);

    }

    @Override
    public void initializeForView(MozzoPage currentPage, MozzoMagView magView, int index) {

        super.initializeForView(currentPage, magView, index);

        // A mask is needed for an effect other than "None" or for a non-empty off image;
        // buttonImageOn alone does not create one, and without a mask onTouch skips the relayout.
        if ((effect != null && !effect.equals("None")) || (buttonImageOff != null && !buttonImageOff.equals(""))) {
            maskView = new MozzoMaskView(context, currentPage, this, magView, buttonImageOff, buttonImageOn);
            magView.addMaskView(maskView, currentPage);
        }
    }

    @Override
    public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated) {

        super.activate(magView, page, closeOtherActivated);

        // Rules are applied before any linked component is activated or sent fullscreen.
        if (rules != null && rules.size() > 0) {
            for (MozzoIAC_Rule currentRule : rules) {
                currentRule.apply(magView);
            }
        }

        if (fullscreen && linkedComponentObj != null) {
            // Audio components pass false as the first flag when closing the activated components;
            // every other type passes true.
            if (MozzoIAC_Audio.class.isInstance(linkedComponentObj)) {
                magView.closeAllActivated(false, false);
            } else {
                magView.closeAllActivated(true, false);
            }
            linkedComponentObj.toFullscreen(page, context, magView.controller, this);
        } else if (linkedComponents != null) {
            // Only the first name gets the close flag, so for names A, B, C the calls pass true,
            // false, false.
            boolean bCloseFirstIteration = true;
            for (String currentComponent : linkedComponents) {
                magView.activateComponent(page, currentComponent, bCloseFirstIteration);
                bCloseFirstIteration = false;
            }
        }
    }

    @Override
    protected void initSpecific(JSONObject jsonContent) throws JSONException {
        linkedComponents = new ArrayList<String>();

        JSONObject properties = jsonContent.getJSONObject("Properties");

        // Both keys are required, since getString throws if either is missing, and only the exact
        // string "false" counts as false, so "False" or "0" selects the fullscreen branch.
        String sFullscreen = properties.getString("Fullscreen");
        String sFullpage = properties.getString("Fullpage");

        if (sFullscreen.equals("false") && sFullpage.equals("false")) {
            fullscreen = false;
            // A single name and an array are both accepted and combined, the single name first; a
            // missing key is ignored and empty names are skipped.
            try {
                String linkedComponent = properties.getString("LinkedComponent");
                if (linkedComponent != null && linkedComponent.length() > 0) {
                    linkedComponents.add(linkedComponent);
                }
            } catch (JSONException e) {

            }
            try {
                JSONArray componentArray = properties.getJSONArray("LinkedComponents");
                if (componentArray != null) {
                    for (int i = 0; i < componentArray.length(); i++) {
                        String linkedComponent = componentArray.getString(i);
                        if (linkedComponent != null && linkedComponent.length() > 0) {
                            linkedComponents.add(linkedComponent);
                        }
                    }
                }
            } catch (JSONException e) {

            }
        } else {
            fullscreen = true;
            // In fullscreen mode "LinkedComponent" must be a JSON object, not a name; the
            // component is created with a null page and view and inherits this button's permanent
            // flag.
            JSONObject linkedJSON = properties.getJSONObject("LinkedComponent");
            linkedComponentObj = MozzoIAComponentFactory.instanciate(context, linkedJSON, mzFile, null, null, pageNum);
            if (linkedComponentObj != null) {
                linkedComponentObj.permanent = permanent;
            }
        }

        // Missing images become null; an empty string is kept, and initializeForView treats it
        // like null.
        try {
            buttonImageOff = properties.getString("ButtonImage");
        } catch (JSONException e) {
            buttonImageOff = null;
        }

        try {
            buttonImageOn = properties.getString("ButtonImageOn");
        } catch (JSONException e) {
            buttonImageOn = null;
        }

        try {
            // Without "Rules", rules stays null, which activate checks before looping.
            rules = MozzoIAC_Rule.getRuleFromJSON(properties.getJSONArray("Rules"), pageNum);
        } catch (JSONException e) {
            rules = null;
        }
    }

    @Override
    public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender) {

    }

    @Override
    public boolean onTouch(int x, int y, boolean bypassPictoTest) {
        // Each touch requests a new layout of the mask, and the base handler's result is returned
        // unchanged.
        if (maskView != null) {
            maskView.requestLayout();
        }
        return super.onTouch(x, y, bypassPictoTest);
    }
}
