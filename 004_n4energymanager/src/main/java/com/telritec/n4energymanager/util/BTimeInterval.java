/*
 * Defines eight fixed time-interval choices as a Niagara frozen enum, running from a default entry
 * through quarter hour up to year, with hour as the declared default. Each choice has an int
 * ordinal constant and a singleton instance. make resolves a tag or an ordinal back to that
 * singleton through the shared range, and getDisplayTag turns ordinals into readable labels.
 */
package com.telritec.n4energymanager.util;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
        range = {
                @Range("default"),
                @Range("quarterHour"),
                @Range("halfHour"),
                @Range("hour"),
                @Range("day"),
                @Range("week"),
                @Range("month"),
                @Range("year")
        },
        defaultValue = "hour"
)
public final class BTimeInterval extends BFrozenEnum
{
    // Ordinals must stay 0 to 7, in the same order as the ranges in the annotation, because
    // make(int) and getDisplayTag both look values up by ordinal.
    public static final int DEFAULTITERVAL = 0;
    public static final int QUARTER_HOUR = 1;
    public static final int HALF_HOUR = 2;
    public static final int HOUR = 3;
    public static final int DAY = 4;
    public static final int WEEK = 5;
    public static final int MONTH = 6;
    public static final int YEAR = 7;

    public static final BTimeInterval defaultInterval = new BTimeInterval(DEFAULTITERVAL);
    public static final BTimeInterval quarterHour = new BTimeInterval(QUARTER_HOUR);
    public static final BTimeInterval halfHour = new BTimeInterval(HALF_HOUR);
    public static final BTimeInterval hour = new BTimeInterval(HOUR);
    public static final BTimeInterval day = new BTimeInterval(DAY);
    public static final BTimeInterval week = new BTimeInterval(WEEK);
    public static final BTimeInterval month = new BTimeInterval(MONTH);
    public static final BTimeInterval year = new BTimeInterval(YEAR);

    // Any instance's range holds all eight values, so defaultInterval is only an entry point; for
    // example, make("day") returns the same object as day.
    public static BTimeInterval make(String tag) { return (BTimeInterval) defaultInterval.getRange().get(tag); }
    public static BTimeInterval make(int ordinal) { return (BTimeInterval)  defaultInterval.getRange().get(ordinal, false); }

    private BTimeInterval(int ordinal)
    {
        super(ordinal);
    }
    // Declared after hour so it is initialised to a non-null value; it matches the annotation's
    // defaultValue.
    public static final BTimeInterval DEFAULT = hour;
    @Override
    public Type getType()
    {
        return TYPE;
    }
    public static final Type TYPE = Sys.loadType(BTimeInterval.class);

    @Override
    public String getDisplayTag(Context cx) {
        // These labels are for display only, and tags such as quarterHour remain the values that
        // make(String) accepts. Any ordinal not listed falls back to its raw tag.
        switch (getOrdinal()) {
            case BTimeInterval.DEFAULTITERVAL:
                return "default";
            case BTimeInterval.QUARTER_HOUR:
                return "15 Minutes";
            case BTimeInterval.HALF_HOUR:
                return "30 Minutes";
            case BTimeInterval.HOUR:
                return "Hour";
            case BTimeInterval.DAY:
                return "Day";
            case BTimeInterval.WEEK:
                return "Week";
            case BTimeInterval.MONTH:
                return "Month";
            case BTimeInterval.YEAR:
                return "Year";
            default:
                return getTag();
        }
    }
}
