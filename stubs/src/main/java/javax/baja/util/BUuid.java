/*
 * Stand-in for the Niagara host: a universally unique id.
 */
package javax.baja.util;

import java.io.IOException;
import java.util.UUID;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BUuid
  extends BSimple
{
  public static final BUuid DEFAULT = new BUuid(new UUID(0, 0));

  public static final Type TYPE = Sys.loadType(BUuid.class);

  @Override
  public Type getType() { return TYPE; }

  private final UUID uuid;

  private BUuid(UUID uuid) { this.uuid = uuid; }

  /** A new random id. */
  public static BUuid make() { return new BUuid(UUID.randomUUID()); }

  public boolean isNull() { return uuid.getMostSignificantBits() == 0 && uuid.getLeastSignificantBits() == 0; }

  @Override
  public String encodeToString() { return uuid.toString(); }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    try { return new BUuid(UUID.fromString(s.trim())); }
    catch (IllegalArgumentException e) { throw new IOException("Invalid uuid: " + s); }
  }
}
