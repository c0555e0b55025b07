/*
 * Keeps a process-wide registry of meter aggregators so they can be found either by slot path ord
 * string or by uuid. Both maps hold the same AggEntry objects. Every access to them happens inside
 * a block synchronized on one lock, so a reader never sees one map changed without the other.
 * Lookups return null for unknown keys, and the listing methods return snapshot copies.
 */
package com.telritec.n4energymanager.meteraggregator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Class used to Hold References to Meter Aggregator
 */
public final class AggregatorManager {
    private static Object lock = new Object();
    private static HashMap<String, AggEntry> ordToAggEntry = new HashMap<>();
    private static HashMap<String, AggEntry> uidToAggEntry = new HashMap<>();

    private AggregatorManager() {}

    public static final class AggEntry {
        /**
         * The ord and uid are captured once, at construction. An entry keeps the keys it was filed
         * under even if the aggregator's slot path changes later.
         */
        private String ord, uid;
        private BMeterAggregator agg;

        public AggEntry(BMeterAggregator aggregator) {
            ord = aggregator.getSlotPathOrd().toString();
            uid = aggregator.getUuid();
            agg = aggregator;
        }

        public String getUid() {
            return uid;
        }

        public String getOrd() {
            return ord;
        }

        public BMeterAggregator getAgg() {
            return agg;
        }
    }

    public static void registerAgg(BMeterAggregator agg) {
        synchronized (lock) {
            AggEntry aggEntry = new AggEntry(agg);
            // Registering again with the same ord or uid replaces the earlier entry under that
            // key.
            ordToAggEntry.put(aggEntry.getOrd(), aggEntry);
            uidToAggEntry.put(aggEntry.getUid(), aggEntry);
        }
    }

    public static void unregisterAgg(BMeterAggregator agg) {
        synchronized (lock) {
            String uid = agg.getUuid();
            String slotPathOrd = agg.getSlotPathOrd().toString();
            if (uidToAggEntry.containsKey(uid)) {
                AggEntry entry = uidToAggEntry.get(uid);
                uidToAggEntry.remove(uid);
                // Removes the entry under the ord stored at registration, which can differ from
                // the aggregator's current slot path.
                ordToAggEntry.remove(entry.ord);
            }

            // Also drops any entry filed under the current ord, even one reached through a
            // different uid.
            if (ordToAggEntry.containsKey(slotPathOrd))
                ordToAggEntry.remove(slotPathOrd);
        }
    }

    public static AggEntry getAggByUid(String uid) {
        AggEntry agg = null;
        synchronized (lock) {
            if (uidToAggEntry.containsKey(uid)) {
                agg = uidToAggEntry.get(uid);
            }
        }
        return agg;
    }

    public static AggEntry getAggByOrd(String ord) {
        AggEntry agg = null;
        synchronized (lock) {
            if (ordToAggEntry.containsKey(ord)) {
                agg = ordToAggEntry.get(ord);
            }
        }
        return agg;
    }

    public static Collection asCollection() {
        synchronized (lock) {
            // The list is a copy, so callers can iterate it without holding the lock.
            return new ArrayList<>(ordToAggEntry.keySet());
        }
    }

    public static Collection<AggEntry> getAllAggregators() {
        synchronized (lock) {
            return new ArrayList<>(ordToAggEntry.values());
        }
    }
}
