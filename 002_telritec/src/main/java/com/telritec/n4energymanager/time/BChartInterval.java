/*
 * Frozen enum of chart sampling intervals: 15, 30 and 60 minutes at ordinals 0 to 2, defaulting to
 * 60. Values come from the constants or from make, and each can be turned into minutes,
 * milliseconds or an Interval; toMinutes and toMs both test for minutes15, then minutes30, and
 * treat anything else as 60 minutes.
 */
package com.telritec.n4energymanager.time;

import com.telritec.energyvision.aggregator.Interval;

import java.time.temporal.ChronoUnit;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BChartInterval - FrozenEnum
 **/
@NiagaraType
@NiagaraEnum
(
        range =
                {
                        @Range("minutes15"),
                        @Range("minutes30"),
                        @Range("minutes60")
                },
        defaultValue = "minutes60"
)
public final class BChartInterval
        extends BFrozenEnum
{
    // Ordinals start at 0 here and must match the @Range order in the annotation, since the
    // generated constants below are built from them.
    public static final int MINUTES_15 = 0;
    public static final int MINUTES_30 = 1;
    public static final int MINUTES_60 = 2;

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.telritec.n4energymanager.time.BChartInterval(1932103006)1.0$ @*/

////////////////////////////////////////////////////////////////
// Define
////////////////////////////////////////////////////////////////

  public static BChartInterval make(int ordinal) {
    // Goes through minutes15's range, which covers all three values, so make(2) gives minutes60.
    return (BChartInterval)minutes15.getRange().get(ordinal, false);
  }

  public static BChartInterval make(String tag) {
    return (BChartInterval)minutes15.getRange().get(tag);
  }

  private BChartInterval(int ordinal) {
    super(ordinal);
  }

  public static final BChartInterval minutes15 = new BChartInterval(MINUTES_15);
  public static final BChartInterval minutes30 = new BChartInterval(MINUTES_30);
  public static final BChartInterval minutes60 = new BChartInterval(MINUTES_60);

  public static final BChartInterval DEFAULT = minutes60;

//region Type

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BChartInterval.class);

//endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public long toMinutes() {
    int DEFAULT_MINUTES = 60;
    int preferredMinutes;
    // Example: minutes30 fails this test and passes the next one, giving 30; minutes60 passes
    // neither and takes the 60 fallback.
    if (this.equals(minutes15)) {
      preferredMinutes = 15;
    } else {
      preferredMinutes = equals(minutes30) ? 30 : DEFAULT_MINUTES;
    }
    return preferredMinutes;
  }

  public long toMs() {
    int DEFAULT_MS = 3_600_000;  // Default to 1 hour in milliseconds
    int preferredMs;
    // Each result equals toMinutes() times 60,000, for example 15 × 60,000 = 900,000.
    if (this.equals(minutes15)) {
      preferredMs = 900_000;  // 15 minutes in milliseconds
    } else {
      preferredMs = this.equals(minutes30) ? 1_800_000 : DEFAULT_MS;  // 30 minutes in milliseconds
    }
    return preferredMs;
  }

  public Interval toInterval() {
    // Pairs the minute count with ChronoUnit.MINUTES, so minutes60 yields a 60-minute Interval.
    return new Interval(toMinutes(), ChronoUnit.MINUTES);
  }

}
