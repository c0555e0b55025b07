/*
 * Stand-in for the Niagara host: a unit of measure (name and symbol), encoded as "name;symbol".
 */
package javax.baja.units;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Here a unit is only a name and a symbol, whereas Niagara's BUnit also carries a dimension, scale
 * and offset that it uses to convert between units.
 */
public final class BUnit
  extends BSimple
{
  public static final BUnit NULL = new BUnit("null", "");
  public static final BUnit DEFAULT = NULL;

  public static final Type TYPE = Sys.loadType(BUnit.class);

  @Override
  public Type getType() { return TYPE; }

  private final String name;
  private final String symbol;

  BUnit(String name, String symbol)
  {
    this.name = name;
    this.symbol = symbol;
  }

  public static BUnit getUnit(String name) { return UnitDatabase.getUnit(name); }

  public String getUnitName() { return name; }

  public String getSymbol() { return symbol; }

  public boolean isNull() { return this == NULL || name.equals("null"); }

  @Override
  public String encodeToString() { return isNull() ? "null" : name + ";" + symbol; }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    String n = s.contains(";") ? s.substring(0, s.indexOf(';')) : s.trim();
    if (n.isEmpty() || n.equals("null")) return NULL;
    try { return UnitDatabase.getUnit(n); }
    catch (UnitException e) { return new BUnit(n, s.contains(";") ? s.substring(s.indexOf(';') + 1) : n); }
  }

  @Override
  public boolean equals(Object o) { return o instanceof BUnit && ((BUnit)o).name.equals(name); }

  @Override
  public int hashCode() { return name.hashCode(); }

  @Override
  public String toString() { return isNull() ? "" : symbol; }
}
