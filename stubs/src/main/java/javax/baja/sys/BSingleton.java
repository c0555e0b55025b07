/*
 * Stand-in for the Niagara host: an object of which one instance exists.
 */
package javax.baja.sys;

public abstract class BSingleton
  extends BSimple
{
  public static final Type TYPE = Sys.loadType(BSingleton.class);

  @Override
  public Type getType() { return TYPE; }

  @Override
  public String encodeToString() { return getType().toString(); }

  @Override
  public BObject decodeFromString(String s) { return this; }

  @Override
  public boolean equals(Object o) { return o != null && o.getClass() == getClass(); }

  @Override
  public int hashCode() { return getClass().hashCode(); }
}
