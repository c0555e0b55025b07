/*
 * Stand-in for the Niagara host: thrown by the component model.
 */
package javax.baja.sys;

public class NoSuchSlotException
  extends BajaRuntimeException
{
  public NoSuchSlotException(String msg) { super(msg); }
}
