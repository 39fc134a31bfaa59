/*
 * Groups form fields on one page so they can be validated and filled together. initSpecific reads
 * the member names and rule lists from "Properties". linkToComponents must run before check,
 * fillWithValue, setSelected, the navigation methods or onChanged, because it turns those names
 * into the components list, which is null until then. check passes only when every member passes,
 * fillWithValue hands values out round-robin, the next and previous methods move the selection
 * among editable text fields, and onChanged applies its rules, optionally only once every member
 * has a value.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_EditGroup extends MozzoIAComponent implements MozzoIAC_EditCheckable {

    /**
     * Index in components of the selected editable text field, or -1 when there is none;
     * linkToComponents resets it from its initial 0.
     */
    public int selectedEditableComponent = 0;
    /**
     * Position in components that the next fillWithValue writes to; it wraps to 0 after the last
     * member.
     */
    public int selectedComponent = 0;
    public ArrayList<MozzoIAC_EditCheckable> components;
    public ArrayList<MozzoIAC_Rule> rulesIfTrue;
    public ArrayList<MozzoIAC_Rule> rulesIfFalse;
    public boolean highlightSelected;
    public ArrayList<MozzoIAC_Rule> rulesOnChanged;
    public boolean rulesOnChangedIfFilled;
    /**
     * Member names from JSON, kept only until linkToComponents resolves them and sets this field
     * to null.
     */
    public JSONArray componentNames;

    public MozzoIAC_EditGroup(Context context, JSONObject jsonContent, MozzoMzFile mzFile, int pageNum) throws JSONException {
        super(context, jsonContent, mzFile, pageNum);

    }

    /**
     * Does nothing, not even the base activation.
     */
    @Override
    public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated) {

    }

    @Override
    protected void initSpecific(JSONObject jsonContent) throws JSONException {
        JSONObject properties = jsonContent.getJSONObject("Properties");

        try {
            // A missing "Components" key gives an empty group instead of an error.
            componentNames = properties.getJSONArray("Components");
        } catch (JSONException e) {
            componentNames = new JSONArray();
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

        try {
            // Missing flags default to false and missing rule arrays to null.
            highlightSelected = properties.getBoolean("HighlightSelection");
        } catch (JSONException e) {
            highlightSelected = false;
        }

        try {
            rulesOnChanged = MozzoIAC_Rule.getRuleFromJSON(properties.getJSONArray("RulesOnChanged"), pageNum);
        } catch (JSONException e) {
            rulesOnChanged = null;
        }

        try {
            rulesOnChangedIfFilled = properties.getBoolean("RulesOnChangedWhenFilled");
        } catch (JSONException e) {
            rulesOnChangedIfFilled = false;
        }
    }

    @Override
    public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender) {

    }

    @Override
    public boolean check() {
        // Look for all fields in the group
        for (MozzoIAC_EditCheckable currentComponent : components) {
            // Stop as soon as one is false
            if (!currentComponent.check()) {
                return false;
            }
        }
        return true;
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
        // Writes to the current member, then advances; with 3 members and selectedComponent 2, the
        // value goes to member 2 and the index wraps to 0.
        components.get(selectedComponent).fillWithValue(value);
        selectedComponent++;
        if (selectedComponent >= components.size()) {
            selectedComponent = 0;
        }
        setSelected();
    }

    @Override
    public void setSelected() {
        // With highlighting off this does nothing; with it on, setSelected is called on every
        // member, not only the current one.
        if (highlightSelected) {
            for (MozzoIAC_EditCheckable currentComponent : components) {
                currentComponent.setSelected();
            }
        }
    }

    /**
     * Resolves each name, in JSON order, to the first EditCheckable on the same page with that
     * name and registers this group on it. Unmatched names are skipped, so components can be
     * shorter than componentNames. The first editable MozzoIAC_EditText found becomes the selected
     * editable field. It can run only once, since it ends by clearing componentNames.
     */
    public void linkToComponents(ArrayList<MozzoIAComponent> componentList) {
        components = new ArrayList<MozzoIAC_EditCheckable>();
        selectedEditableComponent = -1;
        selectedComponent = 0;
        for (int i = 0; i < componentNames.length(); i++) {
            try {
                String componentName = componentNames.getString(i);
                for (MozzoIAComponent currentComponent : componentList) {
                    if (MozzoIAC_EditCheckable.class.isInstance(currentComponent) && currentComponent.pageNum == pageNum) {
                        if (currentComponent.name.equals(componentName)) {
                            components.add((MozzoIAC_EditCheckable) currentComponent);
                            ((MozzoIAC_EditCheckable) currentComponent).setGroup(this);
                            if (selectedEditableComponent == -1 && MozzoIAC_EditText.class.isInstance(currentComponent)
                                    && ((MozzoIAC_EditText) currentComponent).editable) {
                                selectedEditableComponent = components.indexOf(currentComponent);
                            }
                            // Stops at the first match for this name.
                            break;
                        }
                    }
                }

            } catch (JSONException e) {
            }
        }
        componentNames = null;
    }

    @Override
    public void setGroup(MozzoIAC_EditGroup group) {
    }

    @Override
    public MozzoIAC_EditGroup getGroup() {
        return null;
    }

    @Override
    public String getValue() {
        return null;
    }

    /**
     * Returns null when no editable text field was found during linking.
     */
    public MozzoIAC_EditCheckable getSelected() {
        if (selectedEditableComponent >= 0) {
            return components.get(selectedEditableComponent);
        } else {
            return null;
        }
    }

    public boolean hasNextEditable(MozzoIAC_EditText component) {
        // If the component is not a member, indexOf gives -1 and the scan starts from index 0.
        int position = components.indexOf(component);
        for (int i = position + 1; i < components.size(); i++) {
            MozzoIAC_EditCheckable current = components.get(i);
            if (MozzoIAC_EditText.class.isInstance(current)
                    && ((MozzoIAC_EditText) current).editable) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPreviousEditable(MozzoIAC_EditText component) {
        // For a non-member, position is -1, so the loop does not run and the result is false.
        int position = components.indexOf(component);
        for (int i = position - 1; i >= 0; i--) {
            MozzoIAC_EditCheckable current = components.get(i);
            if (MozzoIAC_EditText.class.isInstance(current)
                    && ((MozzoIAC_EditText) current).editable) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as hasNextEditable, but it also moves both selection indices to the field it finds
     * and refreshes highlighting; when no editable field follows, it returns null and leaves the
     * selection unchanged.
     */
    public MozzoIAC_EditCheckable getNextEditable(MozzoIAC_EditText component) {
        int position = components.indexOf(component);
        for (int i = position + 1; i < components.size(); i++) {
            MozzoIAC_EditCheckable current = components.get(i);
            if (MozzoIAC_EditText.class.isInstance(current)
                    && ((MozzoIAC_EditText) current).editable) {
                selectedComponent = components.indexOf(current);
                selectedEditableComponent = selectedComponent;
                setSelected();
                return current;
            }
        }
        return null;
    }

    /**
     * Mirror of getNextEditable, searching toward the start of the list.
     */
    public MozzoIAC_EditCheckable getPreviousEditable(MozzoIAC_EditText component) {
        int position = components.indexOf(component);
        for (int i = position - 1; i >= 0; i--) {
            MozzoIAC_EditCheckable current = components.get(i);
            if (MozzoIAC_EditText.class.isInstance(current)
                    && ((MozzoIAC_EditText) current).editable) {
                selectedComponent = components.indexOf(current);
                selectedEditableComponent = selectedComponent;
                setSelected();
                return current;
            }
        }
        return null;
    }

    public void onChanged(MozzoMagView magView) {
        boolean applyRules = true;
        // With rulesOnChangedIfFilled, one null or empty member value suppresses the rules: values
        // "3" and "" stop them, while "3" and "7" let them apply.
        if (rulesOnChangedIfFilled) {
            for (MozzoIAC_EditCheckable current : components) {
                if (current.getValue() == null || current.getValue().length() == 0) {
                    applyRules = false;
                    break;
                }
            }
        }

        if (applyRules && rulesOnChanged != null) {
            for (MozzoIAC_Rule currentRule : rulesOnChanged) {
                currentRule.apply(magView);
            }
        }
    }

}
