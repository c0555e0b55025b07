/*
 * Stand-in for the Niagara host: thrown by the component model.
 */
package javax.baja.sys;

public class DuplicateSlotException
  extends BajaRuntimeException
{
  public DuplicateSlotException(String msg) { super(msg); }
}
