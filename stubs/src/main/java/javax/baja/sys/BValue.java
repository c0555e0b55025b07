/*
 * Stand-in for the Niagara host: a value that can be stored in a property.
 */
package javax.baja.sys;

public abstract class BValue
  extends BObject
{
  public static final Type TYPE = Sys.loadType(BValue.class);

  @Override
  public Type getType() { return TYPE; }

  public abstract BValue newCopy(boolean exact);

  public BValue newCopy() { return newCopy(false); }

  /** True for the null value of a type (simple types override). */
  public boolean isNull() { return false; }
}
