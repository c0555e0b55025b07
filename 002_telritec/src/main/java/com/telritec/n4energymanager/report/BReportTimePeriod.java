/*
 * Frozen enum choosing between currentPeriod (ordinal 0) and lastPeriod (ordinal 1) for a report's
 * time span. Its two instances are built once and are looked up by ordinal or by tag through their
 * shared range.
 */
package com.telritec.n4energymanager.report;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = {
    @Range("currentPeriod"),
    @Range("lastPeriod")
  },
  defaultValue = "lastPeriod"
)
public final class BReportTimePeriod extends BFrozenEnum {

  public static final int CURRENT_PERIOD = 0;
  public static final int LAST_PERIOD = 1;

  public static final BReportTimePeriod currentPeriod = new BReportTimePeriod(CURRENT_PERIOD);
  public static final BReportTimePeriod lastPeriod = new BReportTimePeriod(LAST_PERIOD);

  public static BReportTimePeriod make(int ordinal) {
    return (BReportTimePeriod) currentPeriod.getRange().get(ordinal, false);
  }

  public static BReportTimePeriod make(String tag) {
    return (BReportTimePeriod) currentPeriod.getRange().get(tag);
  }

  private BReportTimePeriod(int ordinal) {
    super(ordinal);
  }

  // The same instance as lastPeriod, as the annotation's defaultValue says; the aggregator Excel
  // report's timePeriod property starts with it.
  public static final BReportTimePeriod DEFAULT = lastPeriod;

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BReportTimePeriod.class);
}
