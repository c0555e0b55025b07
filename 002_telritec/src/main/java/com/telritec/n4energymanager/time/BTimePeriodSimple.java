/*
 * Frozen enum offering only the last or the current period, at ordinals 1 and 2 with currentPeriod
 * as the default; unlike BTimePeriod it has no custom option.
 */
package com.telritec.n4energymanager.time;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTimePeriodSimple - FrozenEnum
 *
 **/
@NiagaraType
@NiagaraEnum
(
        range =
                {
                        @Range(value = "lastPeriod", ordinal = 1),
                        @Range(value = "currentPeriod", ordinal = 2),
                },
        defaultValue = "currentPeriod"
)
public final class BTimePeriodSimple extends BFrozenEnum
{
    // Here lastPeriod is 1 and currentPeriod is 2, while in BTimePeriod they are 2 and 3, so an
    // ordinal from one type cannot be passed straight to the other's make(int).
    public static final int LAST_PERIOD = 1;
    public static final int CURRENT_PERIOD = 2;


    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.telritec.n4energymanager.time.BTimePeriodSimple(2059561019)1.0$ @*/

////////////////////////////////////////////////////////////////
// Define
////////////////////////////////////////////////////////////////

  public static BTimePeriodSimple make(int ordinal)
  {
    // Both lookups go through lastPeriod's range, which holds both values; for example make(2) and
    // make("currentPeriod") each give currentPeriod.
    return (BTimePeriodSimple)lastPeriod.getRange().get(ordinal, false);
  }

  public static BTimePeriodSimple make(String tag)
  {
    return (BTimePeriodSimple)lastPeriod.getRange().get(tag);
  }

  private BTimePeriodSimple(int ordinal) { super(ordinal); }

  public static final BTimePeriodSimple lastPeriod = new BTimePeriodSimple(LAST_PERIOD);
  public static final BTimePeriodSimple currentPeriod = new BTimePeriodSimple(CURRENT_PERIOD);

  // Same object as currentPeriod, the second constant declared.
  public static final BTimePeriodSimple DEFAULT = currentPeriod;

//region Type

  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BTimePeriodSimple.class);

//endregion Type


  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
