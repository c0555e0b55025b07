/*
 * Stand-in for the Niagara host: a simple float value.
 */
package javax.baja.sys;

public final class BFloat
  extends BNumber
{
  public static final BFloat DEFAULT = new BFloat(0f);

  public static final Type TYPE = Sys.loadType(BFloat.class);

  @Override
  public Type getType() { return TYPE; }

  private final float value;

  private BFloat(float value) { this.value = value; }

  public static BFloat make(float value) { return value == 0f ? DEFAULT : new BFloat(value); }

  public static BFloat make(String s) { return make(Float.parseFloat(s.trim())); }

  public float getFloat() { return value; }

  @Override
  public double getDouble() { return value; }

  @Override
  public String encodeToString() { return String.valueOf(value); }

  @Override
  public BObject decodeFromString(String s) { return make(Float.parseFloat(s.trim())); }

  @Override
  public boolean equals(Object o) { return o instanceof BFloat && Float.compare(((BFloat)o).value, value) == 0; }

  @Override
  public int hashCode() { return Float.hashCode(value); }
}
