/*
 * Stand-in for the Niagara host: a slot that fires events.
 */
package javax.baja.sys;

public interface Topic
  extends Slot
{
  Type getEventType();
}
