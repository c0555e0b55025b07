/*
 * Frozen enum of report period lengths: week, fortnight, month, quarter and year, with ordinals 0
 * to 4 and month as the default. Its five instances are built once, and the two make methods look
 * them up by ordinal or by tag through the range that all instances share.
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
    @Range("week"),
    @Range("fortnight"),
    @Range("month"),
    @Range("quarter"),
    @Range("year")
  },
  defaultValue = "month"
)
public final class BReportPeriod extends BFrozenEnum {

  // Each ordinal must equal the position of its tag in the annotation's range, because the range
  // maps each tag to its position.
  public static final int WEEK = 0;
  public static final int FORTNIGHT = 1;
  public static final int MONTH = 2;
  public static final int QUARTER = 3;
  public static final int YEAR = 4;

  public static final BReportPeriod week = new BReportPeriod(WEEK);
  public static final BReportPeriod fortnight = new BReportPeriod(FORTNIGHT);
  public static final BReportPeriod month = new BReportPeriod(MONTH);
  public static final BReportPeriod quarter = new BReportPeriod(QUARTER);
  public static final BReportPeriod year = new BReportPeriod(YEAR);

  // Every instance shares one range, so week serves here only as the way into it.
  public static BReportPeriod make(int ordinal) {
    return (BReportPeriod) week.getRange().get(ordinal, false);
  }

  public static BReportPeriod make(String tag) {
    return (BReportPeriod) week.getRange().get(tag);
  }

  private BReportPeriod(int ordinal) {
    super(ordinal);
  }

  // The same instance as month, as the annotation's defaultValue says; the aggregator Excel
  // report's reportPeriod property starts with it.
  public static final BReportPeriod DEFAULT = month;

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BReportPeriod.class);
}
