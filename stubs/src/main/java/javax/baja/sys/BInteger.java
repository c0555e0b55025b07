/*
 * Stand-in for the Niagara host: a simple int value.
 */
package javax.baja.sys;

public final class BInteger
  extends BNumber
{
  public static final BInteger DEFAULT = new BInteger(0);

  public static final Type TYPE = Sys.loadType(BInteger.class);

  @Override
  public Type getType() { return TYPE; }

  private final int value;

  private BInteger(int value) { this.value = value; }

  public static BInteger make(int value) { return value == 0 ? DEFAULT : new BInteger(value); }

  public int getInt() { return value; }

  @Override
  public double getDouble() { return value; }

  @Override
  public String encodeToString() { return String.valueOf(value); }

  @Override
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s.trim())); }
}
