/*
 * Enumerates the two intervals at which a normaliser's operand series is queried, 15 or 60
 * minutes, with 60 as the default. toMinutes gives the length as a number, and toInterval builds
 * the Interval used for the query.
 */
package com.telritec.n4energymanager.meteraggregator.enums;

import com.telritec.energyvision.aggregator.Interval;

import java.time.temporal.ChronoUnit;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
        range = {
                @Range("minutes15"),
                @Range("minutes60")
        },
        defaultValue = "minutes60"
)
public final class BNormaliserInterval extends BFrozenEnum {

    public static final int MINUTES_15 = 0; // 15 min interval
    public static final int MINUTES_60 = 1; // 60 min interval


    public static final BNormaliserInterval minutes15 = new BNormaliserInterval(MINUTES_15);  // 15 min interval
    public static final BNormaliserInterval minutes60 = new BNormaliserInterval(MINUTES_60);   // 60 min interval


    public static BNormaliserInterval make(int ordinal) {
        return (BNormaliserInterval) minutes15.getRange().get(ordinal, false);
    }


    public static BNormaliserInterval make(String tag) {
        return (BNormaliserInterval) minutes15.getRange().get(tag);
    }

    private BNormaliserInterval(int ordinal) {
        super(ordinal);
    }

    public static final BNormaliserInterval DEFAULT = minutes60;

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BNormaliserInterval.class);

    /**
     * Get the interval duration in minutes
     *
     * @return The interval's duration in minutes.
     */
    public long toMinutes() {
        // Starts at 60 and only minutes15 lowers it, so minutes60 returns 60.
        int toMinutes = 60;
        if (this.equals(minutes15)) {
            toMinutes = 15;
        }
        return toMinutes;
    }

    public Interval toInterval() {
        final long minutes = toMinutes();
        // The 60-minute case is built as one hour rather than 60 minutes, while minutes15 gives
        // Interval(15, MINUTES).
        if (minutes == 60) {
            return new Interval(1L, ChronoUnit.HOURS);
        } else {
            return new Interval(minutes, ChronoUnit.MINUTES);
        }
    }

}
