/*
 * Frozen enum with three choices, currentPeriod, lastPeriod and customPeriod, at ordinals 1 to 3
 * with currentPeriod as the default; it holds no logic beyond the generated lookups.
 */
package com.telritec.n4energymanager.time;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BYearRange - FrozenEnum
 *
 **/
@NiagaraType
@NiagaraEnum
(
        range =
                {
                        @Range(value = "currentPeriod", ordinal = 1),
                        @Range(value = "lastPeriod", ordinal = 2),
                        @Range(value = "customPeriod", ordinal = 3),
                },
        defaultValue = "currentPeriod"
)
public final class BYearRange extends BFrozenEnum {

    // Unlike BTimePeriod, currentPeriod comes first here at ordinal 1 and the custom choice is
    // last at 3, so the same tag maps to a different ordinal in each type; match by tag when
    // converting.
    public static final int CURRENT_PERIOD = 1;
    public static final int LAST_PERIOD = 2;
    public static final int CUSTOM_PERIOD = 3;

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.telritec.n4energymanager.time.BYearRange(2139137129)1.0$ @*/

////////////////////////////////////////////////////////////////
// Define
////////////////////////////////////////////////////////////////

  public static BYearRange make(int ordinal) {
    // Looks up through currentPeriod's range, which holds all three values; make(3) gives
    // customPeriod.
    return (BYearRange) currentPeriod.getRange().get(ordinal, false);
  }

  public static BYearRange make(String tag) {
    return (BYearRange) currentPeriod.getRange().get(tag);
  }

  private BYearRange(int ordinal) {
    super(ordinal);
  }

  public static final BYearRange currentPeriod = new BYearRange(CURRENT_PERIOD);
  public static final BYearRange lastPeriod = new BYearRange(LAST_PERIOD);
  public static final BYearRange customPeriod = new BYearRange(CUSTOM_PERIOD);

  // Same object as currentPeriod, the first constant declared.
  public static final BYearRange DEFAULT = currentPeriod;

//region Type

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BYearRange.class);

//endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
