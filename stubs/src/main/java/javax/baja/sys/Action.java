/*
 * Stand-in for the Niagara host: a slot that can be invoked.
 */
package javax.baja.sys;

public interface Action
  extends Slot
{
  BValue getParameterDefault();
  Type getParameterType();
  Type getReturnType();
  boolean isAsync();
}
