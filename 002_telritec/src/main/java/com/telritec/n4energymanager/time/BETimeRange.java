/*
 * Frozen enum naming the length of a reporting span: day, week, month, year and five years, at
 * ordinals 1 to 5 with day as the default. It holds no logic of its own; values come from the
 * static constants or from make by ordinal or by tag.
 */
package com.telritec.n4energymanager.time;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BETimeRange - FrozenEnum
 *
 **/
@NiagaraType
@NiagaraEnum
(
        range =
                {
                        @Range(value = "day", ordinal = 1),
                        @Range(value = "week", ordinal = 2),
                        @Range(value = "month", ordinal = 3),
                        @Range(value = "year", ordinal = 4),
                        @Range(value = "year5", ordinal = 5)
                },
        defaultValue = "day"
)
public final class BETimeRange extends BFrozenEnum {
    // Ordinals start at 1, not 0, and must match the @Range ordinals in the annotation, so 0 names
    // no value in this type.
    public static final int DAY = 1;
    public static final int WEEK = 2;
    public static final int MONTH = 3;
    public static final int YEAR = 4;
    public static final int YEAR_5 = 5;

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.telritec.n4energymanager.time.BETimeRange(3584509168)1.0$ @*/

  ////////////////////////////////////////////////////////////////
// Define
////////////////////////////////////////////////////////////////

  public static BETimeRange make(int ordinal) {
    // Goes through day's range, which covers all five values, so any ordinal from 1 to 5 maps to
    // its constant, for example make(5) gives year5.
    return (BETimeRange) day.getRange().get(ordinal, false);
  }

  public static BETimeRange make(String tag) {
    return (BETimeRange) day.getRange().get(tag);
  }

  private BETimeRange(int ordinal) {
    super(ordinal);
  }

  public static final BETimeRange day = new BETimeRange(DAY);
  public static final BETimeRange week = new BETimeRange(WEEK);
  public static final BETimeRange month = new BETimeRange(MONTH);
  public static final BETimeRange year = new BETimeRange(YEAR);
  public static final BETimeRange year5 = new BETimeRange(YEAR_5);

  // DEFAULT is the same object as day, so comparing against either gives the same answer.
  public static final BETimeRange DEFAULT = day;

//region Type

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BETimeRange.class);

//endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
