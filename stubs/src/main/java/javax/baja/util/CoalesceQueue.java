/*
 * Stand-in for the Niagara host: a queue where an ICoalesceable item replaces a queued item of the same key.
 */
package javax.baja.util;

import java.util.ArrayList;
import java.util.List;

public class CoalesceQueue
  extends Queue
{
  public CoalesceQueue(int maxSize) { super(maxSize); }

  @Override
  public synchronized boolean enqueue(Object value) throws QueueFullException
  {
    if (value instanceof ICoalesceable)
    {
      Object key = ((ICoalesceable)value).getCoalesceKey();
      List<Object> all = new ArrayList<>(items);
      for (int i = 0; i < all.size(); i++)
      {
        Object queued = all.get(i);
        if (queued instanceof ICoalesceable && key != null && key.equals(((ICoalesceable)queued).getCoalesceKey()))
        {
          all.set(i, ((ICoalesceable)queued).coalesce((ICoalesceable)value));
          items.clear();
          items.addAll(all);
          notifyAll();
          return true;
        }
      }
    }
    return super.enqueue(value);
  }
}
