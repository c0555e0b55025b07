/*
 * A TypeReplacement that strips the Ev prefix from a type name, e.g. EvMeter becomes Meter.
 */
package com.telritec.energyVisionN4EnergyManagerMigrator;

class EvTypeReplacement extends TypeReplacement {
    EvTypeReplacement(String type) {
        super("Ev"+type, type);
    }
}
