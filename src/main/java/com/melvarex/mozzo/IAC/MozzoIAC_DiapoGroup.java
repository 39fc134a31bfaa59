/*
 * Collects slideshow components that belong together; hasDiapoWithName compares names exactly and
 * returns false for an empty group.
 */
package com.melvarex.mozzo.IAC;

import java.util.ArrayList;

public class MozzoIAC_DiapoGroup {
    public ArrayList<MozzoIAC_Diapo> diaporamas;

    public MozzoIAC_DiapoGroup() {
        diaporamas = new ArrayList<MozzoIAC_Diapo>();
    }

    public boolean hasDiapoWithName(String name) {
        for (MozzoIAC_Diapo currentDiapo : diaporamas) {
            if (currentDiapo.name.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
