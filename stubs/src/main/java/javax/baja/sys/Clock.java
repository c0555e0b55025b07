/*
 * Stand-in for the Niagara host: wall clock and timers that invoke actions on a timer thread.
 */
package javax.baja.sys;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public final class Clock
{
  private Clock() {}

  private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "Clock");
    t.setDaemon(true);
    return t;
  });

  public static long millis() { return System.currentTimeMillis(); }

  public static long ticks() { return System.nanoTime() / 1_000_000L; }

  public static BAbsTime time() { return BAbsTime.now(); }

  /** Invokes the action once after the delay. */
  public static Ticket schedule(BComponent c, BRelTime delay, Action action, BValue arg)
  {
    return new Ticket(TIMER.schedule(() -> fire(c, action, arg), Math.max(0, delay.getMillis()), TimeUnit.MILLISECONDS));
  }

  /** Invokes the action once at the time. */
  public static Ticket schedule(BComponent c, BAbsTime at, Action action, BValue arg)
  {
    return schedule(c, BRelTime.make(at.getMillis() - millis()), action, arg);
  }

  /** Invokes the action every period. */
  public static Ticket schedulePeriodically(BComponent c, BRelTime period, Action action, BValue arg)
  {
    long p = Math.max(1, period.getMillis());
    return new Ticket(TIMER.scheduleAtFixedRate(() -> fire(c, action, arg), p, p, TimeUnit.MILLISECONDS));
  }

  private static void fire(BComponent c, Action action, BValue arg)
  {
    try { c.invoke(action, arg, null); }
    catch (Throwable e) { Sys.LOG.log(Level.WARNING, "Timer action " + action + " failed on " + c, e); }
  }

  public static class Ticket
  {
    private final ScheduledFuture<?> future;

    Ticket(ScheduledFuture<?> future) { this.future = future; }

    public void cancel() { future.cancel(false); }

    public boolean isExpired() { return future.isDone(); }
  }
}
