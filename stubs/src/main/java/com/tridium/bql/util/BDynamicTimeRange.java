/*
 * Stand-in for the Niagara host: a time range that is either a named period relative to "now" (today,
 * yesterday, weekToDate, lastWeek, monthToDate, lastMonth, yearToDate, lastYear) or an absolute range
 * whose start or end may be BAbsTime.NULL (unbounded). Periods are computed in a time zone; weeks start
 * on Sunday; a period that holds "now" ends at now, a past period ends at its last millisecond.
 * Encoded as the period name or "timeRange;<start>;<end>"; as ord parameters "period=<name>" or
 * "start=<time>;end=<time>".
 */
package com.tridium.bql.util;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

public final class BDynamicTimeRange
  extends BSimple
{
  private static final String TIME_RANGE = "timeRange";
  private static final List<String> PERIODS = Arrays.asList(
    "today", "yesterday", "weekToDate", "lastWeek", "monthToDate", "lastMonth", "yearToDate", "lastYear");

  public static final BDynamicTimeRange TODAY = new BDynamicTimeRange("today", null, null);
  public static final BDynamicTimeRange MONTH_TO_DATE = new BDynamicTimeRange("monthToDate", null, null);
  public static final BDynamicTimeRange LAST_YEAR = new BDynamicTimeRange("lastYear", null, null);
  public static final BDynamicTimeRange DEFAULT = TODAY;

  public static final Type TYPE = Sys.loadType(BDynamicTimeRange.class);

  @Override
  public Type getType() { return TYPE; }

  private final String period;
  private final BAbsTime start;
  private final BAbsTime end;

  private BDynamicTimeRange(String period, BAbsTime start, BAbsTime end)
  {
    this.period = period;
    this.start = start == null ? BAbsTime.NULL : start;
    this.end = end == null ? BAbsTime.NULL : end;
  }

  /** An absolute range; a null or BAbsTime.NULL bound leaves that side open. */
  public static BDynamicTimeRange make(BAbsTime start, BAbsTime end) { return new BDynamicTimeRange(TIME_RANGE, start, end); }

  private static BDynamicTimeRange makePeriod(String name)
  {
    if (!PERIODS.contains(name)) throw new IllegalArgumentException("Unknown time range period: " + name);
    for (BDynamicTimeRange r : new BDynamicTimeRange[] { TODAY, MONTH_TO_DATE, LAST_YEAR }) if (r.period.equals(name)) return r;
    return new BDynamicTimeRange(name, null, null);
  }

////////////////////////////////////////////////////////////////
// Range
////////////////////////////////////////////////////////////////

  public BAbsTime getStartTime(BAbsTime now) { return getStartTime(now, now.getTimeZone()); }

  public BAbsTime getEndTime(BAbsTime now) { return getEndTime(now, now.getTimeZone()); }

  /** The first millisecond of the range at "now" in the zone (BAbsTime.NULL when open). */
  public BAbsTime getStartTime(BAbsTime now, BTimeZone zone) { return bound(now, zone, true); }

  /** The last millisecond of the range at "now" in the zone (BAbsTime.NULL when open). */
  public BAbsTime getEndTime(BAbsTime now, BTimeZone zone) { return bound(now, zone, false); }

  private BAbsTime bound(BAbsTime now, BTimeZone zone, boolean first)
  {
    if (period.equals(TIME_RANGE)) return first ? start : end;
    if (zone == null) zone = now.getTimeZone();
    ZoneId zid = zone.getZoneId();
    long t = now.getMillis();
    LocalDate day = now.toInstant().atZone(zid).toLocalDate();
    LocalDate week = day.minusDays(day.getDayOfWeek().getValue() % 7);
    LocalDate month = day.withDayOfMonth(1);
    LocalDate year = day.withDayOfYear(1);
    long s, e;
    switch (period)
    {
      case "today": s = midnight(day, zid); e = t; break;
      case "yesterday": s = midnight(day.minusDays(1), zid); e = midnight(day, zid) - 1; break;
      case "weekToDate": s = midnight(week, zid); e = t; break;
      case "lastWeek": s = midnight(week.minusWeeks(1), zid); e = midnight(week, zid) - 1; break;
      case "monthToDate": s = midnight(month, zid); e = t; break;
      case "lastMonth": s = midnight(month.minusMonths(1), zid); e = midnight(month, zid) - 1; break;
      case "yearToDate": s = midnight(year, zid); e = t; break;
      case "lastYear": s = midnight(year.minusYears(1), zid); e = midnight(year, zid) - 1; break;
      default: throw new IllegalStateException(period);
    }
    return BAbsTime.make(first ? s : e, zone);
  }

  private static long midnight(LocalDate d, ZoneId zid) { return d.atStartOfDay(zid).toInstant().toEpochMilli(); }

////////////////////////////////////////////////////////////////
// Ord parameters
////////////////////////////////////////////////////////////////

  /** "period=<name>" or "start=<time>;end=<time>" (an open side is left out; "period=timeRange" when both are). */
  public String toOrdParams()
  {
    if (!period.equals(TIME_RANGE) || (start.isNull() && end.isNull())) return "period=" + period;
    StringBuilder b = new StringBuilder();
    if (!start.isNull()) b.append("start=").append(start.encodeToString());
    if (!end.isNull()) b.append(b.length() > 0 ? ";" : "").append("end=").append(end.encodeToString());
    return b.toString();
  }

  /** Parses toOrdParams() text (a leading '?' is allowed); IllegalArgumentException when it is not one. */
  public static BDynamicTimeRange fromOrdParams(String params)
  {
    if (params == null) throw new IllegalArgumentException("No time range parameters");
    String s = params.trim();
    if (s.startsWith("?")) s = s.substring(1);
    String name = null;
    BAbsTime from = null, to = null;
    boolean any = false;
    for (String part : s.split(";"))
    {
      if (part.trim().isEmpty()) continue;
      int eq = part.indexOf('=');
      if (eq < 0) throw new IllegalArgumentException("Invalid time range parameter: " + part);
      String key = part.substring(0, eq).trim(), value = part.substring(eq + 1).trim();
      try
      {
        switch (key)
        {
          case "period": name = value; break;
          case "start": from = BAbsTime.make(value); break;
          case "end": to = BAbsTime.make(value); break;
          default: continue;
        }
      }
      catch (IOException e)
      {
        throw new IllegalArgumentException("Invalid time range parameter: " + part, e);
      }
      any = true;
    }
    if (!any) throw new IllegalArgumentException("No time range parameters: " + params);
    if (name != null && !name.equals(TIME_RANGE)) return makePeriod(name);
    return make(from, to);
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  @Override
  public String encodeToString()
  {
    if (!period.equals(TIME_RANGE)) return period;
    return TIME_RANGE + ";" + (start.isNull() ? "" : start.encodeToString()) + ";" + (end.isNull() ? "" : end.encodeToString());
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof BDynamicTimeRange)) return false;
    BDynamicTimeRange r = (BDynamicTimeRange)o;
    return r.period.equals(period) && r.start.equals(start) && r.end.equals(end);
  }

  @Override
  public int hashCode() { return period.hashCode() * 31 + Long.hashCode(start.getMillis() * 31 + end.getMillis()); }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    String[] parts = s.trim().split(";", -1);
    try
    {
      if (!parts[0].equals(TIME_RANGE))
      {
        if (parts.length != 1) throw new IOException("Invalid time range: " + s);
        return makePeriod(parts[0]);
      }
      if (parts.length != 3) throw new IOException("Invalid time range: " + s);
      return make(parts[1].isEmpty() ? null : BAbsTime.make(parts[1]), parts[2].isEmpty() ? null : BAbsTime.make(parts[2]));
    }
    catch (IllegalArgumentException e)
    {
      throw new IOException("Invalid time range: " + s, e);
    }
  }
}
