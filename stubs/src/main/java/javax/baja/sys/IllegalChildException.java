/*
 * Stand-in for the Niagara host: thrown by the component model.
 */
package javax.baja.sys;

public class IllegalChildException
  extends BajaRuntimeException
{
  public IllegalChildException(String msg) { super(msg); }
}
