/*
 * Stand-in for the Niagara host: a complex with frozen properties only.
 */
package javax.baja.sys;

public abstract class BStruct
  extends BComplex
{
  public static final Type TYPE = Sys.loadType(BStruct.class);

  @Override
  public Type getType() { return TYPE; }
}
