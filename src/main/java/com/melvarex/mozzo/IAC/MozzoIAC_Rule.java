/*
 * Represents one interactive rule parsed from JSON and run against a MozzoMagView. getRuleFromJSON
 * turns a JSON array into rules tagged with the owning component's page. apply finds the
 * destination component by name on that page and then acts according to the rule type. It can
 * activate the component, run its check and then the rules for the outcome, fill it, hide or show
 * it, reset stored text, mute background audio, or pass a value to an external handler. CHECK
 * rules can set off further rules recursively.
 */
package com.melvarex.mozzo.IAC;

import android.view.View;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.views.MozzoIACView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Rule
{
    //Rule types
    public static final int ACTIVATE = 0;
    public static final int CHECK = 1;
    public static final int FILL = 2;
    public static final int HIDE = 3;
    public static final int SHOW = 4;
    public static final int RESET = 5;
    public static final int MUTE_AUDIO = 6;
    public static final int EXTERNAL_RULE = 7;

    //Default values
    public String destination = null;
    public int ruleType = -1;
    public String value = null;

    //Page of the component owner of this rule
    public int page = -1;

    public MozzoIAC_Rule(JSONObject json, int pageNum)
    {
        this.page = pageNum;

        try
        {
            ruleType = json.getInt("RuleType");

            try
            {
                destination = json.getString("Destination");
            }
            catch (JSONException ex)
            {
                destination = null;
            }

            // Only these three types need a Value, and a missing one lands in the catch just like
            // a missing RuleType.
            if(ruleType == ACTIVATE || ruleType == FILL || ruleType == EXTERNAL_RULE)
                value = json.getString("Value");
        }
        catch (JSONException ex)
        {
            // A rule that fails to parse gets type -1, so applying it does nothing.
            ruleType = -1;
            destination = "";
            value = "";
        }
    }

    public static ArrayList<MozzoIAC_Rule> getRuleFromJSON(JSONArray json, int pageNum)
    {
        ArrayList<MozzoIAC_Rule> rules = null;

        // An empty array gives null rather than an empty list, so callers must check for null.
        if(json.length() > 0)
        {
            rules = new ArrayList<MozzoIAC_Rule>();
            for(int ri=0; ri < json.length(); ri++)
            {
                // Only getJSONObject can throw here, because the constructor catches its own
                // errors; an entry that is not an object is skipped.
                try
                {
                    MozzoIAC_Rule rule = new MozzoIAC_Rule(json.getJSONObject(ri), pageNum);
                    rules.add(rule);
                }
                catch (JSONException ex){}
            }
            return rules;
        }

        return rules;
    }

    public void apply(MozzoMagView parent)
    {
        //Destination component
        MozzoIAComponent dest = parent.getComponent(destination, page);
        //View of destination component
        MozzoIACView destView = parent.getViewForComponent(dest);

        //Stop if there is no component, unless the rule type doesn't need one
        if(dest == null && ruleType != RESET && ruleType != MUTE_AUDIO && ruleType != EXTERNAL_RULE)
            return;

        // RESET, MUTE_AUDIO and EXTERNAL_RULE run even when no component matches the destination;
        // every other type has already returned when the component is missing.
        switch (ruleType)
        {
            case ACTIVATE:     //Activate
                //If a value is defined, we take it as delay
                if(dest != null)
                {
                    int nDelay = 0;
                    // Value is a delay passed to activateComponent, so "500" gives 500; an empty
                    // value activates the component with a delay of 0.
                    if (value != null && value.length() > 0)
                        nDelay = Integer.parseInt(value);

                    parent.activateComponent(dest, nDelay);
                }
                break;

            case CHECK:     //Check
                if(MozzoIAC_EditCheckable.class.isInstance(dest))
                {
                    // The destination's result picks its true or false rule list, and each of
                    // those rules is applied against the same view, so rules can chain.
                    boolean result = ((MozzoIAC_EditCheckable)dest).check();
                    ArrayList<MozzoIAC_Rule> rules = ((MozzoIAC_EditCheckable) dest).getRulesForResult(result);
                    if(rules != null)
                    {
                        for(MozzoIAC_Rule rule :rules)
                        {
                            rule.apply(parent);
                        }
                    }
                }
                break;

            case FILL:     //Fill
                if(MozzoIAC_EditCheckable.class.isInstance(dest))
                {
                    ((MozzoIAC_EditCheckable)dest).fillWithValue(value);
                }
                break;

            case HIDE:     //Hide
                // INVISIBLE hides the view but keeps its layout space, and only destination views
                // that are Android Views are changed.
                if(destView != null && View.class.isInstance(destView))
                {
                    ((View)destView).setVisibility(View.INVISIBLE);
                }
                break;

            case SHOW:     //Show
                if(destView != null && View.class.isInstance(destView))
                {
                    ((View)destView).setVisibility(View.VISIBLE);
                }
                break;

            case RESET:     //Reset
                // Calls resetData on the shared key manager whatever the destination is.
                MozzoTextKeyManager.instance.resetData();
                break;

            case MUTE_AUDIO:     //Mute audio
                parent.mzFile.muteBackAudio();
                break;
            case EXTERNAL_RULE: //Execute an external rule
                parent.externalRule(value);
                break;

            default:
                break;
        }
    }
}
