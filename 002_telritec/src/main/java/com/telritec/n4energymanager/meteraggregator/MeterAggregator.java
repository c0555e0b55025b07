/*
 * Declares what a meter aggregator exposes: proxy flag, config sequence, UUID, units, slot path
 * ord and a history ord for each process name.
 */
package com.telritec.n4energymanager.meteraggregator;

import javax.baja.naming.BOrd;

public interface MeterAggregator {
    boolean isProxy();

    long getConfigSequence();

    String getUuid();

    String getUnits();

    BOrd getSlotPathOrd();

    String getHistoryOrd(String processName);
}
