/*
 * Stand-in for the Niagara host: a time zone, backed by java.time.
 */
package javax.baja.timezone;

import java.io.IOException;
import java.time.ZoneId;
import java.util.TimeZone;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTimeZone
  extends BSimple
{
  public static final BTimeZone UTC = new BTimeZone(ZoneId.of("UTC"));
  public static final BTimeZone DEFAULT = UTC;

  public static final Type TYPE = Sys.loadType(BTimeZone.class);

  @Override
  public Type getType() { return TYPE; }

  private final ZoneId zoneId;

  private BTimeZone(ZoneId zoneId) { this.zoneId = zoneId; }

  public static BTimeZone getLocal() { return new BTimeZone(ZoneId.systemDefault()); }

  public static BTimeZone make(String id) { return new BTimeZone(ZoneId.of(id)); }

  public String getId() { return zoneId.getId(); }

  public ZoneId getZoneId() { return zoneId; }

  public TimeZone getJavaTimeZone() { return TimeZone.getTimeZone(zoneId); }

  @Override
  public String encodeToString() { return zoneId.getId(); }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    try { return make(s.trim()); }
    catch (RuntimeException e) { throw new IOException("Invalid time zone: " + s); }
  }
}
