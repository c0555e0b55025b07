/*
 * Stand-in for the Niagara host: an immutable map of named values describing a slot or value.
 */
package javax.baja.sys;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.units.BUnit;

public final class BFacets
  extends BSimple
  implements Context
{
  public static final String UNITS = "units";
  public static final String PRECISION = "precision";
  public static final String MIN = "min";
  public static final String MAX = "max";
  public static final String RANGE = "range";
  public static final String TRUE_TEXT = "trueText";
  public static final String FALSE_TEXT = "falseText";
  public static final String FIELD_WIDTH = "fieldWidth";
  public static final String FIELD_EDITOR = "fieldEditor";
  public static final String MULTI_LINE = "multiLine";
  public static final String TIME_ZONE = "TimeZone";
  public static final String SHOW_SECONDS = "showSeconds";

  public static final BFacets NULL = new BFacets(new LinkedHashMap<>());
  public static final BFacets DEFAULT = NULL;

  public static final Type TYPE = Sys.loadType(BFacets.class);

  @Override
  public Type getType() { return TYPE; }

  private final LinkedHashMap<String, BObject> map;

  private BFacets(LinkedHashMap<String, BObject> map) { this.map = map; }

  public static BFacets make(String key, BObject value)
  {
    LinkedHashMap<String, BObject> m = new LinkedHashMap<>();
    m.put(key, value);
    return new BFacets(m);
  }

  public static BFacets make(String key, int value) { return make(key, BInteger.make(value)); }

  public static BFacets make(String key, String value) { return make(key, BString.make(value)); }

  public static BFacets make(String k1, BObject v1, String k2, BObject v2, String k3, BObject v3)
  {
    return make(new String[] { k1, k2, k3 }, new BObject[] { v1, v2, v3 });
  }

  public static BFacets make(String[] keys, BObject[] values)
  {
    LinkedHashMap<String, BObject> m = new LinkedHashMap<>();
    for (int i = 0; i < keys.length; i++) m.put(keys[i], values[i]);
    return new BFacets(m);
  }

  public static BFacets make(Map<String, ? extends BObject> values) { return new BFacets(new LinkedHashMap<>(values)); }

  /** The keys of a and b; b wins where both have a key. */
  public static BFacets make(BFacets a, BFacets b)
  {
    LinkedHashMap<String, BObject> m = new LinkedHashMap<>();
    if (a != null) m.putAll(a.map);
    if (b != null) m.putAll(b.map);
    return new BFacets(m);
  }

  public static BFacets make(BFacets a, String key, BObject value) { return make(a, make(key, value)); }

  public static BFacets makeRemove(BFacets a, String key)
  {
    LinkedHashMap<String, BObject> m = new LinkedHashMap<>(a.map);
    m.remove(key);
    return new BFacets(m);
  }

  public static BFacets makeInt(int min, int max) { return make(new String[]{MIN, MAX}, new BObject[]{BInteger.make(min), BInteger.make(max)}); }

  public static BFacets makeInt(BUnit units, int min, int max) { return make(makeInt(min, max), UNITS, units); }

  public static BFacets makeNumeric(int precision) { return make(PRECISION, BInteger.make(precision)); }

  public static BFacets makeNumeric(BUnit units, int precision)
  {
    BFacets f = makeNumeric(precision);
    return units == null ? f : make(f, UNITS, units);
  }

  public static BFacets makeNumeric(BUnit units, int precision, double min, double max)
  {
    return make(makeNumeric(units, precision), make(new String[]{MIN, MAX}, new BObject[]{BDouble.make(min), BDouble.make(max)}));
  }

  public static BFacets makeBoolean(String trueText, String falseText)
  {
    return make(new String[]{TRUE_TEXT, FALSE_TEXT}, new BObject[]{BString.make(trueText), BString.make(falseText)});
  }

  public static BFacets makeEnum(BEnumRange range) { return make(RANGE, range); }

  public static BFacets make(BFacets facets) { return facets == null ? NULL : facets; }

  public boolean isNull() { return map.isEmpty(); }

  /** Facets used as a context: no user, these facets. */
  @Override
  public javax.baja.user.BUser getUser() { return null; }

  @Override
  public BFacets getFacets() { return this; }

  public String[] list() { return map.keySet().toArray(new String[0]); }

  public BObject get(String key) { return map.get(key); }

  public BObject get(String key, BObject def) { return map.getOrDefault(key, def); }

  public String gets(String key, String def)
  {
    BObject v = map.get(key);
    return v == null ? def : v instanceof BString ? ((BString)v).getString() : v.toString();
  }

  public int geti(String key, int def)
  {
    BObject v = map.get(key);
    return v instanceof BNumber ? ((BNumber)v).getInt() : def;
  }

  public double getd(String key, double def)
  {
    BObject v = map.get(key);
    return v instanceof BNumber ? ((BNumber)v).getDouble() : def;
  }

  public boolean getb(String key, boolean def)
  {
    BObject v = map.get(key);
    return v instanceof BBoolean ? ((BBoolean)v).getBoolean() : def;
  }

  public BUnit getUnits()
  {
    BObject v = map.get(UNITS);
    return v instanceof BUnit ? (BUnit)v : BUnit.NULL;
  }

  public Map<String, BObject> toMap() { return new LinkedHashMap<>(map); }

  /** Encoded as key=module:Type~value pairs joined by '|'. */
  @Override
  public String encodeToString() throws IOException
  {
    StringBuilder b = new StringBuilder();
    for (Map.Entry<String, BObject> e : map.entrySet())
    {
      if (b.length() > 0) b.append('|');
      BObject v = e.getValue();
      String enc = v instanceof BSimple ? ((BSimple)v).encodeToString() : v.toString();
      // This stub writes each value's full type spec and a '~' before it, and only BSimple values
      // are decoded back. Niagara's own facet encoding instead puts short type codes before the
      // values, as in min=d:-inf. Facet strings are therefore not interchangeable between this
      // stub and a real station.
      b.append(e.getKey()).append('=').append(v.getType()).append('~')
        .append(enc.replace("%", "%25").replace("|", "%7C"));
    }
    return b.toString();
  }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    LinkedHashMap<String, BObject> m = new LinkedHashMap<>();
    if (s.trim().isEmpty()) return NULL;
    for (String part : s.split("\\|"))
    {
      int eq = part.indexOf('='), tilde = part.indexOf('~', eq);
      if (eq < 0 || tilde < 0) throw new IOException("Invalid facets: " + s);
      String enc = part.substring(tilde + 1).replace("%7C", "|").replace("%25", "%");
      BObject def = Sys.getType(part.substring(eq + 1, tilde)).getInstance();
      m.put(part.substring(0, eq), ((BSimple)def).decodeFromString(enc));
    }
    return new BFacets(m);
  }

  @Override
  public String toString()
  {
    StringBuilder b = new StringBuilder();
    for (Map.Entry<String, BObject> e : map.entrySet())
      b.append(b.length() > 0 ? "," : "").append(e.getKey()).append('=').append(e.getValue());
    return b.toString();
  }
}
