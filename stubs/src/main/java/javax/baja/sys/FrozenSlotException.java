/*
 * Stand-in for the Niagara host: thrown by the component model.
 */
package javax.baja.sys;

public class FrozenSlotException
  extends BajaRuntimeException
{
  public FrozenSlotException(String msg) { super(msg); }
}
