/*
 * Stand-in for the Niagara host: a simple double value.
 */
package javax.baja.sys;

public final class BDouble
  extends BNumber
{
  public static final BDouble DEFAULT = new BDouble(0d);

  public static final Type TYPE = Sys.loadType(BDouble.class);

  @Override
  public Type getType() { return TYPE; }

  private final double value;

  private BDouble(double value) { this.value = value; }

  public static BDouble make(double value) { return value == 0d ? DEFAULT : new BDouble(value); }

  @Override
  public double getDouble() { return value; }


  @Override
  public BObject decodeFromString(String s) { return make(BDouble.parse(s.trim())); }

  public static final BDouble NaN = new BDouble(Double.NaN);
  public static final BDouble POSITIVE_INFINITY = new BDouble(Double.POSITIVE_INFINITY);
  public static final BDouble NEGATIVE_INFINITY = new BDouble(Double.NEGATIVE_INFINITY);

  static double parse(String s)
  {
    switch (s)
    {
      case "nan": return Double.NaN;
      case "+inf": return Double.POSITIVE_INFINITY;
      case "-inf": return Double.NEGATIVE_INFINITY;
      default: return Double.parseDouble(s);
    }
  }

  @Override
  public String encodeToString()
  {
    if (Double.isNaN(value)) return "nan";
    if (Double.isInfinite(value)) return value > 0 ? "+inf" : "-inf";
    return String.valueOf(value);
  }

  @Override
  public boolean equals(Object o) { return o instanceof BDouble && Double.compare(((BDouble)o).value, value) == 0; }

  @Override
  public int hashCode() { return Double.hashCode(value); }
}
