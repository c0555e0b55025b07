/*
 * Stand-in for the Niagara host: a relative time (a duration in millis).
 */
package javax.baja.sys;

import java.io.IOException;

public final class BRelTime
  extends BSimple
  implements Comparable<BRelTime>
{
  public static final BRelTime DEFAULT = new BRelTime(0);
  public static final BRelTime MINUTE = new BRelTime(60_000L);
  public static final BRelTime HOUR = new BRelTime(3_600_000L);
  public static final BRelTime DAY = new BRelTime(86_400_000L);

  public static final Type TYPE = Sys.loadType(BRelTime.class);

  @Override
  public Type getType() { return TYPE; }

  private final long millis;

  private BRelTime(long millis) { this.millis = millis; }

  public static BRelTime make(long millis) { return millis == 0 ? DEFAULT : new BRelTime(millis); }
  public static BRelTime makeSeconds(int s) { return make(s * 1000L); }
  public static BRelTime makeMinutes(int m) { return make(m * 60_000L); }
  public static BRelTime makeHours(int h) { return make(h * 3_600_000L); }
  public static BRelTime makeDays(int d) { return make(d * 86_400_000L); }

  public long getMillis() { return millis; }
  public int getSeconds() { return (int)(millis / 1000); }
  public int getMinutes() { return (int)(millis / 60_000L); }
  public int getHours() { return (int)(millis / 3_600_000L); }
  public int getDays() { return (int)(millis / 86_400_000L); }

  public BRelTime abs() { return millis < 0 ? make(-millis) : this; }

  public BRelTime add(BRelTime r) { return make(millis + r.millis); }
  public BRelTime subtract(BRelTime r) { return make(millis - r.millis); }

  @Override
  public int compareTo(BRelTime o) { return Long.compare(millis, o.millis); }

  @Override
  public String encodeToString() { return String.valueOf(millis); }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    try { return make(Long.parseLong(s.trim())); }
    catch (NumberFormatException e) { throw new IOException("Invalid BRelTime: " + s); }
  }

  @Override
  public String toString(Context cx)
  {
    // This stub ignores cx and its facets, such as showSeconds, and it drops sub-second millis.
    // Niagara's relative-time formatting follows those context facets.
    long s = millis / 1000;
    return String.format("%dh %02dm %02ds", s / 3600, (s / 60) % 60, s % 60);
  }
}
