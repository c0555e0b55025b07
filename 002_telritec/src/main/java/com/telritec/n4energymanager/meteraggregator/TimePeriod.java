/*
 * Names day, week, month and year periods, each with a LAST_ variant, plus RANDOM.
 */
package com.telritec.n4energymanager.meteraggregator;

public enum TimePeriod {
    DAY, LAST_DAY, WEEK, LAST_WEEK, MONTH, LAST_MONTH, YEAR, LAST_YEAR, RANDOM
}
