/*
 * Contract for checkable form fields and groups: validation with per-result rules, value filling,
 * selection and group membership.
 */
package com.melvarex.mozzo.IAC;

import java.util.ArrayList;

public interface MozzoIAC_EditCheckable {

    boolean check();

    ArrayList<MozzoIAC_Rule> getRulesForResult(boolean result);

    void fillWithValue(String value);

    void setSelected();

    void setGroup(MozzoIAC_EditGroup group);
    MozzoIAC_EditGroup getGroup();
    String getValue();

}
