/*
 * Stand-in for the Niagara host: a bounded FIFO work queue; dequeue answers null when empty.
 */
package javax.baja.util;

import java.util.ArrayDeque;

public class Queue
{
  protected final ArrayDeque<Object> items = new ArrayDeque<>();
  private final int maxSize;

  public Queue() { this(Integer.MAX_VALUE); }

  public Queue(int maxSize) { this.maxSize = maxSize; }

  public synchronized boolean enqueue(Object value) throws QueueFullException
  {
    if (items.size() >= maxSize) throw new QueueFullException("Queue full: " + maxSize);
    items.addLast(value);
    notifyAll();
    return true;
  }

  public synchronized Object dequeue() { return items.pollFirst(); }

  public synchronized int size() { return items.size(); }

  public synchronized boolean isEmpty() { return items.isEmpty(); }

  public synchronized void clear() { items.clear(); }

  public int getMaxSize() { return maxSize; }
}
