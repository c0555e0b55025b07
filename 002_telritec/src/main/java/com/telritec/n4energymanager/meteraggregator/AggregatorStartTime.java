/*
 * Defines the history start options as display labels and converts a label to a number of months
 * back. The static map sets both the lookup and the display order: inherit, ALL, then 6, 3 and 2
 * months. This order differs from the enum's declaration order.
 */
package com.telritec.n4energymanager.meteraggregator;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.naming.SlotPath;

public enum AggregatorStartTime {
    LAST_2_MONTHS_TO_DATE("Last 2 Months to Date"),
    LAST_3_MONTHS_TO_DATE("Last 3 Months to Date"),
    LAST_6_MONTHS_TO_DATE("Last 6 Months to Date"),
    ALL("ALL"),
    INHERIT_FROM_SERVICE("Inherit From Service");

    private final String label;

    AggregatorStartTime(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public static final Map<String, Integer> labelToMonthsMap = new LinkedHashMap<>();
    static {
        labelToMonthsMap.put(AggregatorStartTime.INHERIT_FROM_SERVICE.label, -1);
        // Inherit and ALL both map to -1, so getMonthsBack returns the same value for either one.
        labelToMonthsMap.put(AggregatorStartTime.ALL.label, -1);
        labelToMonthsMap.put(AggregatorStartTime.LAST_6_MONTHS_TO_DATE.label, 6);
        labelToMonthsMap.put(AggregatorStartTime.LAST_3_MONTHS_TO_DATE.label, 3);
        labelToMonthsMap.put(AggregatorStartTime.LAST_2_MONTHS_TO_DATE.label, 2);
    }

    /**
     * @return 0 in case of failure
     */
    public static int getMonthsBack(String label) {
        // Unknown labels return 0 instead of throwing. A null label also returns 0, because the
        // map reports no null key.
        if(!labelToMonthsMap.containsKey(label)) {
            return 0;
        }else {
            return labelToMonthsMap.get(label);
        }
    }

    /**
     * @param isService Whether has a service ancestor or not
     */
    public static String[] getEnumRange(boolean isService) {
        // With isService true the inherit label is left out, giving four escaped options that
        // start with ALL.
        return labelToMonthsMap.keySet()
                .stream()
                .filter(e-> !(isService && e.equals(AggregatorStartTime.INHERIT_FROM_SERVICE.label)))
                .map(SlotPath::escape)
                .toArray(String[]::new);
    }
}
