/*
 * Stand-in for the Niagara host: executor helpers.
 */
package javax.baja.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExecutorUtil
{
  private ExecutorUtil() {}

  /** One daemon thread named after the executor, ended when idle for the keep-alive time. */
  public static ExecutorService newSingleThreadBackgroundExecutor(String name, int keepAlive, TimeUnit unit)
  {
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, keepAlive, unit, new LinkedBlockingQueue<>(), r -> {
      Thread t = new Thread(r, name);
      t.setDaemon(true);
      return t;
    });
    executor.allowCoreThreadTimeOut(true);
    return executor;
  }
}
