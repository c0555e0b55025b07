/*
 * Stand-in for the Niagara host: an action invocation that a worker runs later.
 */
package javax.baja.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public class Invocation
  implements Runnable, IFuture, ICoalesceable
{
  private final BComponent target;
  private final Action action;
  private final BValue arg;
  private final Context cx;
  private final CountDownLatch done = new CountDownLatch(1);
  private volatile Object result;

  public Invocation(BComponent target, Action action, BValue arg, Context cx)
  {
    this.target = target;
    this.action = action;
    this.arg = arg;
    this.cx = cx;
  }

  public BComponent getTarget() { return target; }
  public Action getAction() { return action; }
  public BValue getArgument() { return arg; }
  public Context getContext() { return cx; }

  @Override
  public void run()
  {
    try { result = target.doInvoke(action, arg, cx); }
    catch (RuntimeException e) { result = e; throw e; }
    finally { done.countDown(); }
  }

  @Override
  public boolean isComplete() { return done.getCount() == 0; }

  @Override
  public Object waitFor(long timeout) throws Exception
  {
    done.await(timeout, TimeUnit.MILLISECONDS);
    if (result instanceof Exception) throw (Exception)result;
    return result;
  }

  /** Queued invocations of the same action on the same target coalesce (a coalesceable target names the key). */
  @Override
  public Object getCoalesceKey()
  {
    Object t = target instanceof ICoalesceable ? ((ICoalesceable)target).getCoalesceKey() : target;
    return java.util.Arrays.asList(t, action.getName());
  }

  @Override
  public ICoalesceable coalesce(ICoalesceable c) { return target instanceof ICoalesceable ? c : this; }

  @Override
  public String toString() { return target + "." + action; }
}
