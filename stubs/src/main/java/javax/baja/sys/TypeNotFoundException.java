/*
 * Stand-in for the Niagara host: thrown by the component model.
 */
package javax.baja.sys;

public class TypeNotFoundException
  extends BajaRuntimeException
{
  public TypeNotFoundException(String msg) { super(msg); }
}
