/*
 * Renames opening and closing tags, e.g. </EvTimeRange> becomes </ETimeRange>.
 */
package com.telritec.energyVisionN4EnergyManagerMigrator;

class TagReplacement extends Replacement {
    TagReplacement(String from, String to) {
        super("<(\\/?)" + from + "( .*)?>", "<$1" + to + "$2>");
    }
}
