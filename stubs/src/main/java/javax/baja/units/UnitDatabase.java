/*
 * Stand-in for the Niagara host: the units a station knows, by name.
 */
package javax.baja.units;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a short, fixed table of units once, keyed by name in table order, and looks units up by
 * name or symbol, throwing UnitException when none matches; Niagara reads its units from a
 * database file instead.
 */
public final class UnitDatabase
{
  private UnitDatabase() {}

  private static final String[][] UNITS = {
    { "null", "" },
    { "percent", "%" },
    { "second", "s" }, { "minute", "min" }, { "hour", "h" }, { "day", "d" },
    { "celsius", "\u00b0C" }, { "fahrenheit", "\u00b0F" }, { "kelvin", "K" },
    { "watt", "W" }, { "kilowatt", "kW" }, { "megawatt", "MW" },
    { "watt hour", "Wh" }, { "kilowatt hour", "kWh" }, { "megawatt hour", "MWh" },
    { "joule", "J" }, { "kilojoule", "kJ" }, { "megajoule", "MJ" }, { "gigajoule", "GJ" },
    { "therm", "thm" }, { "british thermal unit", "BTU" },
    { "kilovolt ampere hour", "kVAh" }, { "kilovolt ampere reactive hour", "kVArh" },
    { "liter", "l" }, { "cubic meter", "m\u00b3" }, { "cubic feet", "ft\u00b3" }, { "us gallon", "gal" },
    { "kilogram", "kg" }, { "metric ton", "t" },
    { "square meter", "m\u00b2" }, { "square foot", "ft\u00b2" },
    { "degree days celsius", "\u00b0C\u00b7d" }, { "degree days fahrenheit", "\u00b0F\u00b7d" },
    { "dollar", "$" }, { "pounds", "\u00a3" }, { "euro", "\u20ac" }, { "yen", "\u00a5" },
  };

  private static final Map<String, BUnit> BY_NAME = new LinkedHashMap<>();
  static
  {
    for (String[] u : UNITS) BY_NAME.put(u[0], u[0].equals("null") ? BUnit.NULL : new BUnit(u[0], u[1]));
  }

  public static BUnit getUnit(String name)
  {
    BUnit u = BY_NAME.get(name);
    if (u == null) throw new UnitException("Unknown unit: " + name);
    return u;
  }

  /** The unit with this symbol, if known. */
  public static BUnit getUnitBySymbol(String symbol)
  {
    for (BUnit u : BY_NAME.values()) if (u.getSymbol().equals(symbol)) return u;
    throw new UnitException("Unknown unit symbol: " + symbol);
  }

  public static BUnit[] getUnits() { return BY_NAME.values().toArray(new BUnit[0]); }
}
