/*
 * Stand-in for the Niagara host: work that a CoalesceQueue may merge with queued work of the same key.
 */
package javax.baja.util;

public interface ICoalesceable
{
  Object getCoalesceKey();

  /** Merges this queued item with a newer one of the same key; answers the item to keep. */
  ICoalesceable coalesce(ICoalesceable c);
}
