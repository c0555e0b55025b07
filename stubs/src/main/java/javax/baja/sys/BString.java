/*
 * Stand-in for the Niagara host: a simple string value.
 */
package javax.baja.sys;

public final class BString
  extends BSimple
{
  public static final BString DEFAULT = new BString("");

  public static final Type TYPE = Sys.loadType(BString.class);

  @Override
  public Type getType() { return TYPE; }

  private final String value;

  private BString(String value) { this.value = value; }

  public static BString make(String value)
  {
    if (value == null) throw new NullPointerException("BString.make(null)");
    return value.isEmpty() ? DEFAULT : new BString(value);
  }

  public String getString() { return value; }

  @Override
  public String encodeToString() { return value; }

  @Override
  public BObject decodeFromString(String s) { return make(s); }

  @Override
  public String toString() { return value; }
}
