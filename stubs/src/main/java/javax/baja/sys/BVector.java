/*
 * Stand-in for the Niagara host: a struct that holds a list of dynamic values.
 */
package javax.baja.sys;

public class BVector
  extends BComponent
{
  public static final Type TYPE = Sys.loadType(BVector.class);

  @Override
  public Type getType() { return TYPE; }
}
