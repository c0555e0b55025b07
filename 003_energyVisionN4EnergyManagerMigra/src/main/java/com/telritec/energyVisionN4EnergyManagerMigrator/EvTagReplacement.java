package com.telritec.energyVisionN4EnergyManagerMigrator;

/**
* removes the 'Ev' prefix from occurrences of `type`
*/
class EvTagReplacement extends Replacement {
    /**
     * Plain text replacement, not limited to tags: every "Ev"+type anywhere in the text loses its
     * prefix, e.g. EvDataSource becomes DataSource.
     */
    EvTagReplacement(String type) {
        super("Ev"+type, type);
    }
}
