/*
 * Stand-in for the Niagara host: a simple boolean value.
 */
package javax.baja.sys;

public final class BBoolean
  extends BSimple
{
  public static final BBoolean TRUE = new BBoolean(true);
  public static final BBoolean FALSE = new BBoolean(false);
  public static final BBoolean DEFAULT = FALSE;

  public static final Type TYPE = Sys.loadType(BBoolean.class);

  @Override
  public Type getType() { return TYPE; }

  private final boolean value;

  private BBoolean(boolean value) { this.value = value; }

  public static BBoolean make(boolean value) { return value ? TRUE : FALSE; }

  public static BBoolean make(String value) { return make(Boolean.parseBoolean(value.trim())); }

  public boolean getBoolean() { return value; }

  @Override
  public String encodeToString() { return String.valueOf(value); }

  @Override
  public BObject decodeFromString(String s) { return make(s); }

  @Override
  public String toString(Context cx)
  {
    BFacets f = cx == null ? null : cx.getFacets();
    if (f != null) return f.gets(value ? BFacets.TRUE_TEXT : BFacets.FALSE_TEXT, toString());
    return toString();
  }
}
