/*
 * Stand-in for the Niagara host: thrown by the component model.
 */
package javax.baja.sys;

public class IllegalNameException
  extends BajaRuntimeException
{
  public IllegalNameException(String msg) { super(msg); }
}
