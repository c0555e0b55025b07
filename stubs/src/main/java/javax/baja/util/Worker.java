/*
 * Stand-in for the Niagara host: a thread that runs the Runnables of a queue.
 */
package javax.baja.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Worker
{
  private static final Logger LOG = Logger.getLogger("sys.worker");

  protected final Queue queue;
  private final List<Thread> threads = new ArrayList<>();
  private volatile boolean running;

  public Worker(Queue queue) { this.queue = queue; }

  public Queue getQueue() { return queue; }

  protected int threadCount() { return 1; }

  public synchronized void start(String name)
  {
    if (running) return;
    running = true;
    for (int i = 0; i < threadCount(); i++)
    {
      Thread t = new Thread(this::loop, threadCount() == 1 ? name : name + ":" + i);
      t.setDaemon(true);
      threads.add(t);
      t.start();
    }
  }

  public synchronized void stop()
  {
    running = false;
    synchronized (queue) { queue.notifyAll(); }
    threads.clear();
  }

  public boolean isRunning() { return running; }

  private void loop()
  {
    while (running)
    {
      Object work;
      synchronized (queue)
      {
        work = queue.dequeue();
        if (work == null)
        {
          try { queue.wait(500); }
          catch (InterruptedException e) { return; }
          continue;
        }
      }
      try { ((Runnable)work).run(); }
      catch (Throwable e) { LOG.log(Level.WARNING, "Work failed: " + work, e); }
    }
  }
}
