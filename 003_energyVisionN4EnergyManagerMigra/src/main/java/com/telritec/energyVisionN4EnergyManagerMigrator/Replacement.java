/*
 * Holds a regex and its replacement; apply runs String.replaceAll, so $n in to refers to captured
 * groups.
 */
package com.telritec.energyVisionN4EnergyManagerMigrator;

class Replacement {
    public final String from;
    public final String to;

    Replacement(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public String apply(String text) {
        return text.replaceAll(from, to);
    }
}
