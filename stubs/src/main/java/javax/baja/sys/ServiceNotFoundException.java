/*
 * Stand-in for the Niagara host: thrown by the component model.
 */
package javax.baja.sys;

public class ServiceNotFoundException
  extends BajaRuntimeException
{
  public ServiceNotFoundException(String msg) { super(msg); }
  public ServiceNotFoundException(Type type) { super(String.valueOf(type)); }
}
