/*
 * Stand-in for the Niagara host: a slot that holds a value.
 */
package javax.baja.sys;

public interface Property
  extends Slot
{
  BValue getDefaultValue();
  Type getType();
}
