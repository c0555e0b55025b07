/*
 * Stand-in for the Niagara host: a simple numeric value.
 */
package javax.baja.sys;

public abstract class BNumber
  extends BSimple
{
  public static final Type TYPE = Sys.loadType(BNumber.class);

  @Override
  public Type getType() { return TYPE; }

  public abstract double getDouble();

  public int getInt() { return (int)getDouble(); }
  public long getLong() { return (long)getDouble(); }
  public float getFloat() { return (float)getDouble(); }
  public double getNumeric() { return getDouble(); }

  @Override
  public String toString(Context cx)
  {
    BFacets f = cx == null ? null : cx.getFacets();
    int precision = f == null ? -1 : f.geti(BFacets.PRECISION, -1);
    // This stub reads only the precision and units facets and never converts units. Niagara's
    // number formatting also applies the unit conversion the context asks for.
    String s = precision < 0 ? toString() : String.format("%." + precision + "f", getDouble());
    Object units = f == null ? null : f.get(BFacets.UNITS);
    if (units instanceof javax.baja.units.BUnit && !((javax.baja.units.BUnit)units).isNull())
      s += " " + ((javax.baja.units.BUnit)units).getSymbol();
    return s;
  }
}
