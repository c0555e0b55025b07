/*
 * Stand-in for the Niagara host: a time of day.
 */
package javax.baja.sys;

import java.io.IOException;
import java.time.LocalTime;

public final class BTime
  extends BSimple
  implements Comparable<BTime>
{
  public static final BTime MIDNIGHT = new BTime(0);
  public static final BTime DEFAULT = MIDNIGHT;

  public static final Type TYPE = Sys.loadType(BTime.class);

  @Override
  public Type getType() { return TYPE; }

  private final int millisOfDay;

  private BTime(int millisOfDay) { this.millisOfDay = millisOfDay; }

  public static BTime make(int hour, int min, int sec) { return make(hour, min, sec, 0); }

  public static BTime make(int hour, int min, int sec, int ms) { return new BTime(((hour * 60 + min) * 60 + sec) * 1000 + ms); }

  public static BTime make(long millisOfDay) { return new BTime((int)Math.floorMod(millisOfDay, 86_400_000L)); }

  public int getHour() { return millisOfDay / 3_600_000; }
  public int getMinute() { return millisOfDay / 60_000 % 60; }
  public int getSecond() { return millisOfDay / 1000 % 60; }
  public int getMillisecond() { return millisOfDay % 1000; }
  public int getTimeOfDayMillis() { return millisOfDay; }
  public boolean isBefore(BTime t) { return millisOfDay < t.millisOfDay; }
  public boolean isAfter(BTime t) { return millisOfDay > t.millisOfDay; }

  @Override
  public int compareTo(BTime o) { return Integer.compare(millisOfDay, o.millisOfDay); }

  @Override
  public String encodeToString() { return LocalTime.ofNanoOfDay(millisOfDay * 1_000_000L).toString(); }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    try { return make(LocalTime.parse(s.trim()).toNanoOfDay() / 1_000_000L); }
    catch (RuntimeException e) { throw new IOException("Invalid BTime: " + s); }
  }
}
