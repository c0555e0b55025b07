/*
 * Stand-in for the Niagara host: a worker that runs its queue on several threads.
 */
package javax.baja.util;

public class ThreadPoolWorker
  extends Worker
{
  private int maxThreads = 4;

  public ThreadPoolWorker(Queue queue) { super(queue); }

  public void setMaxThreads(int maxThreads) { this.maxThreads = Math.max(1, maxThreads); }

  @Override
  protected int threadCount() { return maxThreads; }
}
