/*
 * Frozen enum choosing which period a query covers: a custom span, the last period or the current
 * one, at ordinals 1 to 3 with currentPeriod as the default. It carries no behaviour beyond the
 * generated lookups.
 */
package com.telritec.n4energymanager.time;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTimePeriod - FrozenEnum
 *
 **/
@NiagaraType
@NiagaraEnum
(
        range =
                {
                        @Range(value = "custom", ordinal = 1),
                        @Range(value = "lastPeriod", ordinal = 2),
                        @Range(value = "currentPeriod", ordinal = 3),
                },
        defaultValue = "currentPeriod"
)
public final class BTimePeriod extends BFrozenEnum {
    // These ordinals must match the @Range entries; the tags lastPeriod and currentPeriod also
    // appear in BTimePeriodSimple and BYearRange under other ordinals, so convert between those
    // types by tag, not by ordinal.
    public static final int CUSTOM = 1;
    public static final int LAST_PERIOD = 2;
    public static final int CURRENT_PERIOD = 3;

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.telritec.n4energymanager.time.BTimePeriod(877173738)1.0$ @*/

////////////////////////////////////////////////////////////////
// Define
////////////////////////////////////////////////////////////////

  public static BTimePeriod make(int ordinal) {
    // Goes through custom's range, which spans all three values, so make(3) gives currentPeriod.
    return (BTimePeriod) custom.getRange().get(ordinal, false);
  }

  public static BTimePeriod make(String tag) {
    return (BTimePeriod) custom.getRange().get(tag);
  }

  private BTimePeriod(int ordinal) {
    super(ordinal);
  }

  public static final BTimePeriod custom = new BTimePeriod(CUSTOM);
  public static final BTimePeriod lastPeriod = new BTimePeriod(LAST_PERIOD);
  public static final BTimePeriod currentPeriod = new BTimePeriod(CURRENT_PERIOD);

  // Same object as currentPeriod.
  public static final BTimePeriod DEFAULT = currentPeriod;

//region Type

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BTimePeriod.class);

//endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
