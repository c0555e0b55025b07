/*
 * Static helpers for converting epoch milliseconds to zoned date-times and back, comparing two
 * date-times by calendar week, day or hour, and testing doubles for near-equality. Conversions
 * without an explicit zone use the system default.
 */
package com.telritec.energyvision.aggregator;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

public class Utils {

  public static long toEpochMilli(ZonedDateTime time) {
    return time.toInstant().toEpochMilli();
  }

  public static ZonedDateTime toDate(long timestamp) {
    return toDate(timestamp, ZoneId.systemDefault());
  }

  public static ZonedDateTime toDate(long timestamp, ZoneId zone) {
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), zone);
  }

  static boolean isSameWeek(ZonedDateTime date1, ZonedDateTime date2, DayOfWeek startOfWeek) {
    // Each date moves back to the most recent startOfWeek, staying put if it is already that day,
    // then drops to midnight.
    ZonedDateTime date1StartWeek =
        date1.with(TemporalAdjusters.previousOrSame(startOfWeek)).truncatedTo(ChronoUnit.DAYS);

    ZonedDateTime date2StartWeek =
        date2.with(TemporalAdjusters.previousOrSame(startOfWeek)).truncatedTo(ChronoUnit.DAYS);

    // ZonedDateTime equality also compares zones, so dates in different zones never count as the
    // same week.
    return date1StartWeek.equals(date2StartWeek);
  }

  public static boolean sameDay(ZonedDateTime date1, ZonedDateTime date2) {
    // Fields are compared in each date's own zone, without converting one to the other's zone.
    return date1.getYear() == date2.getYear() && date1.getDayOfYear() == date2.getDayOfYear();
  }

  public static boolean sameHour(ZonedDateTime date1, ZonedDateTime date2) {
    return date1.getYear() == date2.getYear() && date1.getDayOfYear() == date2.getDayOfYear()
        && date1.getHour() == date2.getHour();
  }

  public static ZonedDateTime getStartOfYear(ZonedDateTime time) {
    return time.with(TemporalAdjusters.firstDayOfYear()).truncatedTo(ChronoUnit.DAYS);
  }

  public static Boolean checkDoubleEquality(double x, double y) {
    final float EPSILON = 1e-7f;
    // Uses an absolute tolerance of about 1e-7, so 1.00000005 equals 1.0, while values differing
    // in the eighth significant digit of a large number do not.
    return Math.abs(x - y) < EPSILON;
  }
}
