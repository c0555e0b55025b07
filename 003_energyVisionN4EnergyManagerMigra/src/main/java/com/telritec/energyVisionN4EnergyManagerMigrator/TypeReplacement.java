/*
 * Changes the type name after the colon in t="..." and t='...' attributes and keeps the part
 * before it, e.g. t="ev:EVTimeRange" becomes t="ev:ETimeRange".
 */
package com.telritec.energyVisionN4EnergyManagerMigrator;

import java.util.ArrayList;
import java.util.List;

class TypeReplacement extends Replacement {
    private List<Replacement> replacements = new ArrayList<>();

    TypeReplacement(String from, String to) {
        // The base pair is left empty because apply is overridden to run the two quote-style
        // patterns instead.
        super("", "");
        replacements.add(new Replacement("t=\"(.*):"+from+"\"", "t=\"$1:"+to+"\""));
        replacements.add(new Replacement("t='(.*):"+from+"'", "t='$1:"+to+"'"));
    }

    @Override
    public String apply(String text) {
        for(Replacement r : replacements) {
            text = r.apply(text);
        }
        return text;
    }
}
