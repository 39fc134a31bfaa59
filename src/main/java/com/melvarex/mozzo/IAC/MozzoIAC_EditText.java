/*
 * Defines an editable text field component that is configured from the "Properties" JSON object.
 * Its text is kept in MozzoTextKeyManager under its key rather than in the view. fillWithValue
 * writes the text to the shared store and to the screen, and getValue and check read it back from
 * the store. check compares the stored text with a reference answer, and getRulesForResult hands
 * the rule list for that outcome to a CHECK rule in MozzoIAC_Rule. When a field belongs to a
 * MozzoIAC_EditGroup, setSelected tells it whether it is the group's current field.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.graphics.Color;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.views.MozzoTextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_EditText extends MozzoIAComponent implements MozzoIAC_EditCheckable
{
    public boolean editable;
    public String key;
    public String defaultValue;
    public String referenceValue;
    public boolean matchCase;
    public String description;
    public String fontType;
    /**
     * Set to -1 when FontSize is absent or is not an int.
     */
    public int fontSize;
    public int fontColor;
    public boolean roundCorner;
    /**
     * This is null when the JSON has no such array, and also when the array is empty, because
     * getRuleFromJSON returns null for an empty array, so callers must treat null as no rules.
     */
    public ArrayList<MozzoIAC_Rule> rulesIfTrue;
    public ArrayList<MozzoIAC_Rule> rulesIfFalse;
    public boolean sessionPermanent;
    /**
     * This field is not assigned in this class; while it stays null, fillWithValue only stores the
     * value and setSelected does nothing.
     */
    public MozzoTextView textView = null;
    public MozzoIAC_EditGroup group = null;

    public MozzoIAC_EditText(Context context, JSONObject json, MozzoMzFile mzFile, int pageNum) throws JSONException
    {
        super(context, json, mzFile, pageNum);
    }

    @Override
    protected void initSpecific(JSONObject json) throws JSONException
    {
        JSONObject jsonProperties = json.getJSONObject("Properties");

        // Each optional property is read in its own try, so a missing or mistyped entry only falls
        // back to its default and never stops the other properties from being read.
        try
        {
            editable = jsonProperties.getBoolean("Editable");
        }
        catch (Exception ex)
        {
            editable = true;
        }

        try
        {
            key = jsonProperties.getString("Key");
        }
        catch (Exception ex)
        {
            key="";
        }

        try
        {
            defaultValue = jsonProperties.getString("Default");
        }
        catch (Exception ex)
        {
            defaultValue="";
        }

        try
        {
            referenceValue = jsonProperties.getString("Reference");
        }
        catch (Exception ex)
        {
            referenceValue="";
        }

        try
        {
            matchCase = jsonProperties.getBoolean("MatchCase");
        }
        catch (Exception ex)
        {
            matchCase = false;
        }

        try
        {
            description = jsonProperties.getString("Description");
        }
        catch (Exception ex)
        {
            description = "";
        }

        try
        {
            fontType = jsonProperties.getString("FontType");
        }
        catch (Exception ex)
        {
            fontType = "";
        }

        try
        {
            fontSize = jsonProperties.getInt("FontSize");
        }
        catch (Exception ex)
        {
            fontSize = -1;
        }

        // All three channels must be ints, and if any one is missing the whole color falls back to
        // opaque black. Color.rgb sets full alpha, so R 255, G 0, B 0 gives 0xFFFF0000.
        try
        {
            int r = jsonProperties.getInt("FontColorR");
            int g = jsonProperties.getInt("FontColorG");
            int b = jsonProperties.getInt("FontColorB");
            fontColor = Color.rgb(r,g,b);
        }
        catch (Exception ex)
        {
            fontColor = 0xFF000000;
        }

        try
        {
            roundCorner = jsonProperties.getBoolean("RoundCorner");
        }
        catch (Exception ex)
        {
            roundCorner = true;
        }

        try
        {
            rulesIfTrue = MozzoIAC_Rule.getRuleFromJSON(jsonProperties.getJSONArray("RulesIfTrue"), pageNum);
        }
        catch (JSONException ex)
        {
            rulesIfTrue = null;
        }

        try
        {
            rulesIfFalse = MozzoIAC_Rule.getRuleFromJSON(jsonProperties.getJSONArray("RulesIfFalse"), pageNum);
        }
        catch (JSONException ex)
        {
            rulesIfFalse = null;
        }

        try
        {
            sessionPermanent = jsonProperties.getBoolean("SessionPermanent");
        }
        catch (JSONException e)
        {
            sessionPermanent = false;
        }
    }

    @Override
    public void activate(MozzoMagView parent, MozzoPage page, boolean animation)
    {
       super.activate(parent, page, animation);

       MozzoTextView view = new MozzoTextView(context, page, this, parent);
       parent.addComponentView(view, animation);

       // Once this field's view has been added, the group is asked through its setSelected to
       // update the selection.
       if(group != null)
           group.setSelected();
    }

    public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button parent) {}

    @Override
    public String getValue()
    {
        return MozzoTextKeyManager.instance.getValueForKey(key);
    }

    @Override
    public boolean check()
    {
        String value = MozzoTextKeyManager.instance.getValueForKey(key);

        // When nothing is stored for the key yet, the default answer is judged instead.
        if(value == null)
            value = defaultValue;

        if(value != null)
        {
            // With matchCase false, a stored "Paris" passes against the reference "paris"; with
            // matchCase true, it fails.
            if(matchCase)
                return value.equals(referenceValue);
            else
                return value.equalsIgnoreCase(referenceValue);
        }
        else
            return false;
    }

    @Override
    public ArrayList<MozzoIAC_Rule> getRulesForResult(boolean result)
    {
        if(result)
            return rulesIfTrue;
        else
            return rulesIfFalse;
    }

    @Override
    public void fillWithValue(String value)
    {
        if(textView != null)
        {
            textView.textView.setText(value);
        }
        // The key manager is written even when there is no view, so a FILL rule still sets a value
        // that later check or getValue calls will see; sessionPermanent is passed along with the
        // value.
        MozzoTextKeyManager.instance.setValueForKey(key, value, sessionPermanent);
    }

    @Override
    public void setSelected()
    {
        if(textView != null && group != null)
        {
            // Each member compares itself with the group's chosen member, and only that member
            // gets isSelected set to true.
            if (group.getSelected() == this)
                textView.isSelected = true;
            else
                textView.isSelected = false;

            // postInvalidate schedules a redraw on the UI thread, so this method can run from any
            // thread.
            textView.textView.postInvalidate();
        }
    }

    @Override
    public void setGroup(MozzoIAC_EditGroup group)
    {
        this.group = group;
    }

    @Override
    public MozzoIAC_EditGroup getGroup()
    {
        return group;
    }
}
