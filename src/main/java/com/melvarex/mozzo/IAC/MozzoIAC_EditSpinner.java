/*
 * Spinner form field whose value lives in MozzoTextKeyManager under key rather than in this
 * object. initSpecific reads its settings, each with a default when missing. activate shows a
 * MozzoSpinnerView and refreshes the group highlighting. fillWithValue updates the view if
 * spinnerView is set and stores the value. check compares the stored value, or defaultValue when
 * nothing is stored, with referenceValue, and an enclosing MozzoIAC_EditGroup calls check through
 * its own check.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.views.MozzoSpinnerView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_EditSpinner extends MozzoIAComponent implements MozzoIAC_EditCheckable {

    /**
     * Stays null unless it is assigned from outside; fillWithValue then only stores the value.
     */
    public MozzoSpinnerView spinnerView = null;
    public boolean editable;
    public String key;
    public String defaultValue;
    public String referenceValue;
    public boolean isNumeric;
    public int numOfDigit;
    public ArrayList<MozzoIAC_Rule> rulesIfTrue;
    public ArrayList<MozzoIAC_Rule> rulesIfFalse;
    public MozzoIAC_EditGroup group = null;
    /**
     * Passed with each value stored by fillWithValue.
     */
    public boolean sessionPermanent;

    public MozzoIAC_EditSpinner(Context context, JSONObject jsonContent, MozzoMzFile mzFile, int pageNum) throws JSONException {
        super(context, jsonContent, mzFile, pageNum);

    }

    @Override
    public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated) {
        super.activate(magView, page, closeOtherActivated);

        MozzoSpinnerView v = new MozzoSpinnerView(context, page, this, magView);
        magView.addComponentView(v, closeOtherActivated);

        // The group's highlighting is refreshed after the view has been added.
        if (group != null) {
            group.setSelected();
        }
    }

    @Override
    protected void initSpecific(JSONObject jsonContent) throws JSONException {
        JSONObject properties = jsonContent.getJSONObject("Properties");

        // Editable
        try {
            // Every setting below falls back to a default on any read failure: editable true, key,
            // defaultValue and referenceValue "", isNumeric true, numOfDigit 0, sessionPermanent
            // false, rules null.
            editable = properties.getBoolean("Editable");
        } catch (Exception e) {
            editable = true;
        }

        // Key
        try {
            key = properties.getString("Key");
        } catch (Exception e) {
            key = "";
        }

        // Default
        try {
            defaultValue = properties.getString("Default");
        } catch (Exception e) {
            defaultValue = "";
        }

        // Reference
        try {
            referenceValue = properties.getString("Reference");
        } catch (Exception e) {
            referenceValue = "";
        }

        // IsNumeric
        try {
            isNumeric = properties.getBoolean("IsNumeric");
        } catch (Exception e) {
            isNumeric = true;
        }

        // NumberOfDigit
        try {
            numOfDigit = properties.getInt("NumberOfDigit");
        } catch (Exception e) {
            numOfDigit = 0;
        }

        try {
            rulesIfTrue = MozzoIAC_Rule.getRuleFromJSON(properties.getJSONArray("RulesIfTrue"), pageNum);
        } catch (JSONException e) {
            rulesIfTrue = null;
        }

        try {
            rulesIfFalse = MozzoIAC_Rule.getRuleFromJSON(properties.getJSONArray("RulesIfFalse"), pageNum);
        } catch (JSONException e) {
            rulesIfFalse = null;
        }

        // SessionPermanent
        try {
            sessionPermanent = properties.getBoolean("SessionPermanent");
        } catch (JSONException e) {
            sessionPermanent = false;
        }

    }

    @Override
    public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender) {
    }

    @Override
    public String getValue() {
        // Reads the shared store, not the view, so it reflects the last value written for this
        // key.
        return MozzoTextKeyManager.instance.getValueForKey(key);
    }

    @Override
    public boolean check() {
        // Récupération de la valeur stockée
        String value = MozzoTextKeyManager.instance.getValueForKey(key);
        // Only a missing stored value (null) falls back to the default, while a stored empty
        // string is compared as it is; with nothing stored, default "0" and reference "0", the
        // check passes.
        if (value == null) {
            value = defaultValue;
        }
        // On teste l'égalité
        return value.equals(referenceValue);
    }

    @Override
    public ArrayList<MozzoIAC_Rule> getRulesForResult(boolean result) {
        if (result) {
            return rulesIfTrue;
        } else {
            return rulesIfFalse;
        }
    }

    @Override
    public void fillWithValue(String value) {
        // The view is updated only when it is present, but the value is stored either way.
        if (spinnerView != null) {
            spinnerView.setValue(value);
        }
        // Stockage de la valeur
        MozzoTextKeyManager.instance.setValueForKey(key, value, sessionPermanent);
    }

    /**
     * Does nothing, so a group with highlighting on has no effect on spinner members through this
     * call.
     */
    @Override
    public void setSelected() {
    }

    @Override
    public void setGroup(MozzoIAC_EditGroup group) {
        this.group = group;
    }

    @Override
    public MozzoIAC_EditGroup getGroup() {
        return group;
    }

}
