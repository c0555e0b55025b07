/*
 * Stand-in for the Niagara host: an absolute time (millis since the epoch) in a time zone.
 * Encoded as ISO-8601 with millis and offset, e.g. 2024-01-01T00:00:00.000+00:00.
 */
package javax.baja.sys;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javax.baja.timezone.BTimeZone;

public final class BAbsTime
  extends BSimple
  implements Comparable<BAbsTime>
{
  public static final BAbsTime DEFAULT = new BAbsTime(0, BTimeZone.UTC);
  public static final BAbsTime NULL = DEFAULT;
  public static final BAbsTime END_OF_TIME = new BAbsTime(Long.MAX_VALUE / 2, BTimeZone.UTC);

  public static final Type TYPE = Sys.loadType(BAbsTime.class);

  @Override
  public Type getType() { return TYPE; }

  private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");

  private final long millis;
  private final BTimeZone zone;

  private BAbsTime(long millis, BTimeZone zone)
  {
    this.millis = millis;
    this.zone = zone == null ? BTimeZone.getLocal() : zone;
  }

  public static BAbsTime now() { return new BAbsTime(System.currentTimeMillis(), BTimeZone.getLocal()); }

  public static BAbsTime make() { return now(); }

  public static BAbsTime make(long millis) { return millis == 0 ? DEFAULT : new BAbsTime(millis, BTimeZone.getLocal()); }

  public static BAbsTime make(long millis, BTimeZone zone) { return new BAbsTime(millis, zone); }

  public static BAbsTime make(int year, BMonth month, int day) { return make(year, month, day, 0, 0, 0, 0, BTimeZone.getLocal()); }

  public static BAbsTime make(int year, BMonth month, int day, int hour, int min) { return make(year, month, day, hour, min, 0, 0, BTimeZone.getLocal()); }

  public static BAbsTime make(int year, BMonth month, int day, int hour, int min, int sec) { return make(year, month, day, hour, min, sec, 0, BTimeZone.getLocal()); }

  public static BAbsTime make(int year, BMonth month, int day, int hour, int min, int sec, int ms) { return make(year, month, day, hour, min, sec, ms, BTimeZone.getLocal()); }

  public static BAbsTime make(int year, BMonth month, int day, BTimeZone zone) { return make(year, month, day, 0, 0, 0, 0, zone); }

  public static BAbsTime make(int year, BMonth month, int day, int hour, int min, int sec, int ms, BTimeZone zone)
  {
    if (zone == null) zone = BTimeZone.getLocal();
    ZonedDateTime t = ZonedDateTime.of(year, month.getOrdinal() + 1, day, hour, min, sec, ms * 1_000_000, zone.getZoneId());
    return new BAbsTime(t.toInstant().toEpochMilli(), zone);
  }

  public static BAbsTime make(BDate date, BTime time, BTimeZone zone)
  {
    return make(date.getYear(), date.getMonth(), date.getDay(), time.getHour(), time.getMinute(), time.getSecond(), time.getMillisecond(), zone);
  }

  /** The given time of day on the day of the given time, in its zone. */
  public static BAbsTime make(BAbsTime day, BTime time)
  {
    return make(day.getYear(), day.getMonth(), day.getDay(), time.getHour(), time.getMinute(), time.getSecond(), time.getMillisecond(), day.getTimeZone());
  }

  /** Parses the ISO-8601 encoding. */
  public static BAbsTime make(String s) throws IOException
  {
    try
    {
      OffsetDateTime t = OffsetDateTime.parse(s.trim(), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
      return new BAbsTime(t.toInstant().toEpochMilli(), BTimeZone.getLocal());
    }
    catch (DateTimeParseException | NullPointerException e)
    {
      throw new IOException("Invalid BAbsTime: " + s);
    }
  }

  public static int getDaysInMonth(int year, BMonth month) { return LocalDate.of(year, month.getOrdinal() + 1, 1).lengthOfMonth(); }

  public static boolean isLeapYear(int year) { return LocalDate.of(year, 1, 1).isLeapYear(); }

  private ZonedDateTime zdt() { return Instant.ofEpochMilli(millis).atZone(zone.getZoneId()); }

  public long getMillis() { return millis; }
  public boolean isNull() { return millis == 0; }
  public BTimeZone getTimeZone() { return zone; }
  public int getYear() { return zdt().getYear(); }
  public BMonth getMonth() { return BMonth.make(zdt().getMonthValue() - 1); }
  public int getDay() { return zdt().getDayOfMonth(); }
  public int getHour() { return zdt().getHour(); }
  public int getMinute() { return zdt().getMinute(); }
  public int getSecond() { return zdt().getSecond(); }
  public int getMillisecond() { return (int)(Math.floorMod(millis, 1000L)); }
  public int getDayOfYear() { return zdt().getDayOfYear() - 1; }
  public BWeekday getWeekday() { return BWeekday.make(zdt().getDayOfWeek().getValue() % 7); }
  public int getTimeZoneOffset() { return zdt().getOffset().getTotalSeconds() * 1000; }
  public BDate getDate() { return BDate.make(getYear(), getMonth(), getDay()); }
  public BTime getTimeOfDay() { return BTime.make(getHour(), getMinute(), getSecond(), getMillisecond()); }
  public long getTimeOfDayMillis() { return getTimeOfDay().getTimeOfDayMillis(); }
  public Instant toInstant() { return Instant.ofEpochMilli(millis); }
  public ZonedDateTime toZonedDateTime() { return zdt(); }

  public BAbsTime toLocalTime() { return new BAbsTime(millis, BTimeZone.getLocal()); }

  public BAbsTime add(BRelTime r) { return new BAbsTime(millis + r.getMillis(), zone); }
  public BAbsTime subtract(BRelTime r) { return new BAbsTime(millis - r.getMillis(), zone); }
  public BRelTime delta(BAbsTime to) { return BRelTime.make(to.millis - millis); }
  public boolean isBefore(BAbsTime t) { return millis < t.millis; }
  public boolean isAfter(BAbsTime t) { return millis > t.millis; }

  public BAbsTime timeOfDay(int hour, int min, int sec, int ms) { return make(getYear(), getMonth(), getDay(), hour, min, sec, ms, zone); }
  public BAbsTime nextDay() { return new BAbsTime(zdt().plusDays(1).toInstant().toEpochMilli(), zone); }
  public BAbsTime prevDay() { return new BAbsTime(zdt().minusDays(1).toInstant().toEpochMilli(), zone); }
  public BAbsTime nextMonth() { return new BAbsTime(zdt().plusMonths(1).toInstant().toEpochMilli(), zone); }
  public BAbsTime prevMonth() { return new BAbsTime(zdt().minusMonths(1).toInstant().toEpochMilli(), zone); }
  public BAbsTime nextYear() { return new BAbsTime(zdt().plusYears(1).toInstant().toEpochMilli(), zone); }
  public BAbsTime prevYear() { return new BAbsTime(zdt().minusYears(1).toInstant().toEpochMilli(), zone); }

  @Override
  public int compareTo(BAbsTime o) { return Long.compare(millis, o.millis); }

  @Override
  public boolean equals(Object o) { return o instanceof BAbsTime && ((BAbsTime)o).millis == millis; }

  @Override
  public int hashCode() { return Long.hashCode(millis); }

  @Override
  public String encodeToString() { return FORMAT.format(zdt()); }

  @Override
  public BObject decodeFromString(String s) throws IOException { return make(s); }

  @Override
  public String toString(Context cx)
  {
    // The context is ignored here, so display facets such as showing seconds or the time zone have
    // no effect on this text. Niagara's BAbsTime shapes its text by the facets of the context.
    return DateTimeFormatter.ofPattern("dd-MMM-yy h:mm a z").format(zdt());
  }
}
