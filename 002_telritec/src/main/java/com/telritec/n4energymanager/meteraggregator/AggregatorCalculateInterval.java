/*
 * Defines the selectable calculation intervals as display labels and converts a chosen label to a
 * number of minutes. The static map is filled once, in a fixed order, and is the lookup table for
 * both methods. getMinutes reads values from it. getEnumRange turns its keys into the escaped
 * option list and drops the inherit option when a service ancestor exists.
 */
package com.telritec.n4energymanager.meteraggregator;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.naming.SlotPath;

public enum AggregatorCalculateInterval {
    INHERIT_FROM_SERVICE("Inherit From Service"),
    QUARTER_HOUR("15 Minutes"),
    HALF_HOUR("30 Minutes"),
    ONE_HOUR("1 Hour");

    private final String label;

    AggregatorCalculateInterval(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public static final Map<String, Integer> labelToMinutesMap = new LinkedHashMap<>();
    static {
        labelToMinutesMap.put(AggregatorCalculateInterval.INHERIT_FROM_SERVICE.label,-1);
        labelToMinutesMap.put(AggregatorCalculateInterval.QUARTER_HOUR.label, 15);
        labelToMinutesMap.put(AggregatorCalculateInterval.HALF_HOUR.label, 30);
        labelToMinutesMap.put(AggregatorCalculateInterval.ONE_HOUR.label, 60);
    }

    /**
     * @return -1 in case of failure
     */
    public static int getMinutes(String label) {
        // The inherit label resolves to 15 minutes here, before its mapped value of -1 is ever
        // read. A null label throws NullPointerException from equals.
        if(label.equals("Inherit From Service")) {
            return 15;
        }
        if(labelToMinutesMap.containsKey(label)) {
            return labelToMinutesMap.get(label);
        }else{
            return -1;
        }
    }

    /**
     * @param isService Whether has a service ancestor or not
     */
    public static String[] getEnumRange(boolean isService) {
        // The result keeps map insertion order. With isService true it holds the 15, 30 and 60
        // minute labels. With false the inherit label comes first.
        return labelToMinutesMap.keySet()
                .stream()
                .filter(e-> !(isService && e.equals(AggregatorCalculateInterval.INHERIT_FROM_SERVICE.label)))
                .map(SlotPath::escape)
                .toArray(String[]::new);
    }
}
