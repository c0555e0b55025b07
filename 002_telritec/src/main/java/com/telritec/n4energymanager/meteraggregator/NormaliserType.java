/*
 * Lists the six normaliser configurations, each with a lowercase text label; two helpers tell
 * which configurations involve cost and which involve area.
 */
package com.telritec.n4energymanager.meteraggregator;

/**
 *
 * Represents the different configuration of a Normaliser
 *
 */
public enum NormaliserType {
    OUT("out"),
    AREA("area"),
    COST("cost"),
    COST_PER_AREA("cost_per_area"),
    OUT_PER_COST("out_per_cost"),
    OUT_PER_AREA("out_per_area");

    public final String label;

    private NormaliserType(String label) {
        this.label = label;
    }

    /**
     * COST_PER_AREA counts as both cost and area, OUT_PER_COST only as cost, and OUT only as
     * neither.
     */
    public boolean containsCost() {
        return this == OUT_PER_COST || this == COST || this == COST_PER_AREA;
    }

    public boolean constainsArea() {
        return this == AREA || this == COST_PER_AREA || this == OUT_PER_AREA;
    }
}
