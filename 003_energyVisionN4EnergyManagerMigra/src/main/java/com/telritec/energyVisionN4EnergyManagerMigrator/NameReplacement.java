/*
 * Rewrites a name suffix inside n="..." or n='...' attributes and keeps whatever comes before it,
 * by running a Replacement for each quote style in order.
 */
package com.telritec.energyVisionN4EnergyManagerMigrator;

import java.util.ArrayList;
import java.util.List;

class NameReplacement extends Replacement {
     private List<Replacement> replacements = new ArrayList<>();

     NameReplacement(String from, String to) {
         super("", "");
         // from is a regex, so \$ matches a literal dollar, and in to it keeps $20 from being read
         // as a group.
         replacements.add(new Replacement("n=\"([^\"]*)"+from+"\"", "n=\"$1"+to+"\""));
         replacements.add(new Replacement("n='([^']*)"+from+"'", "n='$1"+to+"'"));
     }

    @Override
     public String apply(String text) {
         for(Replacement r : replacements) {
             text = r.apply(text);
         }
         return text;
     }
}
