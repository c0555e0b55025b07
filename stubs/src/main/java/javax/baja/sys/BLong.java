/*
 * Stand-in for the Niagara host: a simple long value.
 */
package javax.baja.sys;

public final class BLong
  extends BNumber
{
  public static final BLong DEFAULT = new BLong(0L);

  public static final Type TYPE = Sys.loadType(BLong.class);

  @Override
  public Type getType() { return TYPE; }

  private final long value;

  private BLong(long value) { this.value = value; }

  public static BLong make(long value) { return value == 0L ? DEFAULT : new BLong(value); }

  public long getLong() { return value; }

  @Override
  public double getDouble() { return value; }

  @Override
  public String encodeToString() { return String.valueOf(value); }

  @Override
  public BObject decodeFromString(String s) { return make(Long.parseLong(s.trim())); }
}
