/*
 * Wraps seven java.time ChronoUnit values as a frozen Niagara enum so that a time unit can be held
 * as a component property. from and toChronoUnit convert between the two types by matching
 * ordinals, and both fall back to seconds for anything they do not match.
 */
package com.telritec.n4energymanager.meteraggregator.enums;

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
    @Range("seconds"),
    @Range("minutes"),
    @Range("hours"),
    @Range("days"),
    @Range("weeks"),
    @Range("months"),
    @Range("years")
  }
)
public final class BChronoUnit extends BFrozenEnum {

    public static final int SECONDS = 0;
    public static final int MINUTES = 1;
    public static final int HOURS = 2;
    public static final int DAYS = 3;
    public static final int WEEKS = 4;
    public static final int MONTHS = 5;
    public static final int YEARS = 6;

    // Any ChronoUnit other than minutes through years lands in the default branch and maps to
    // seconds, so from(ChronoUnit.MILLIS) and from(ChronoUnit.DECADES) both return seconds. A null
    // unit makes the switch throw NullPointerException.
    public static BChronoUnit from(ChronoUnit unit) {
      switch (unit) {
        case MINUTES:
          return minutes;
        case HOURS:
          return hours;
        case DAYS:
          return days;
        case WEEKS:
          return weeks;
        case MONTHS:
          return months;
        case YEARS:
          return years;
        default:
          return seconds;
      }
    }

    // Inverse of from for the seven supported units, so toChronoUnit(from(u)) returns u for each
    // of them. The SECONDS ordinal falls to the default branch, as does any other ordinal.
    public ChronoUnit toChronoUnit() {
      switch (getOrdinal()) {
        case MINUTES:
          return ChronoUnit.MINUTES;
        case HOURS:
          return ChronoUnit.HOURS;
        case DAYS:
          return ChronoUnit.DAYS;
        case WEEKS:
          return ChronoUnit.WEEKS;
        case MONTHS:
          return ChronoUnit.MONTHS;
        case YEARS:
          return ChronoUnit.YEARS;
        default:
          return ChronoUnit.SECONDS;
      }
    }

    // Each singleton carries the matching int constant above as its ordinal, which is the value
    // the switch in toChronoUnit compares against.
    public static final BChronoUnit seconds = new BChronoUnit(SECONDS);
    public static final BChronoUnit minutes = new BChronoUnit(MINUTES);
    public static final BChronoUnit hours = new BChronoUnit(HOURS);
    public static final BChronoUnit days = new BChronoUnit(DAYS);
    public static final BChronoUnit weeks = new BChronoUnit(WEEKS);
    public static final BChronoUnit months = new BChronoUnit(MONTHS);
    public static final BChronoUnit years = new BChronoUnit(YEARS);

    // Both make overloads go through the range of seconds, which all instances of the type share.
    public static BChronoUnit make(int ordinal) {
        return (BChronoUnit) seconds.getRange().get(ordinal, false);
    }

    public static BChronoUnit make(String tag) {
        return (BChronoUnit) seconds.getRange().get(tag);
    }

    private BChronoUnit(int ordinal) {
        super(ordinal);
    }

    // DEFAULT is the seconds instance, the same value both conversions fall back to.
    public static final BChronoUnit DEFAULT = seconds;

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BChronoUnit.class);

}
