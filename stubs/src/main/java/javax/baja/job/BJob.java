/*
 * Stand-in for the Niagara host: a piece of work that runs on its own thread once submitted, with a
 * state, a progress (0-100), start and end times and a log (also written to the "job" logger).
 */
package javax.baja.job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BJob
  extends BComponent
{
  public static final Property jobState = newProperty(Flags.READONLY | Flags.SUMMARY, BJobState.unknown, null);
  public static final Property progress = newProperty(Flags.READONLY | Flags.SUMMARY, 0, null);
  public static final Property startTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public static final Property endTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);

  public BJobState getJobState() { return (BJobState)get(jobState); }
  public int getProgress() { return getInt(progress); }
  public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }
  public BAbsTime getEndTime() { return (BAbsTime)get(endTime); }

  public static final Action cancel = newAction(0, null);

  public void cancel() { invoke(cancel, null, null); }

  public static final Type TYPE = Sys.loadType(BJob.class);

  @Override
  public Type getType() { return TYPE; }

  static final Logger LOG = Logger.getLogger("job");

  private final List<String> log = Collections.synchronizedList(new ArrayList<>());
  private volatile Thread thread;

  /** The work of the job, run on the job's thread. */
  protected abstract void doRun(Context cx) throws Exception;

  /** Starts the job on its own thread; the ord of the job if it is mounted. */
  public BOrd submit(Context cx)
  {
    synchronized (this)
    {
      if (thread != null) throw new IllegalStateException("Job already submitted: " + getType());
      set(jobState, BJobState.running);
      set(startTime, BAbsTime.now());
      thread = new Thread(() -> execute(cx), "Job:" + getType().getTypeName());
    }
    log("submitted");
    thread.setDaemon(true);
    thread.start();
    return getSlotPathOrd();
  }

  private void execute(Context cx)
  {
    BJobState end;
    try
    {
      doRun(cx);
      end = getJobState() == BJobState.canceling ? BJobState.canceled : BJobState.success;
    }
    catch (Throwable e)
    {
      if (getJobState() == BJobState.canceling) end = BJobState.canceled;
      else
      {
        end = BJobState.failed;
        LOG.log(Level.WARNING, getType() + " failed", e);
        log("failed: " + e);
      }
    }
    set(endTime, BAbsTime.now());
    set(jobState, end);
    log(end.getTag());
  }

  /** Asks the job to stop: its state becomes canceling and its thread is interrupted. */
  public void doCancel(Context cx)
  {
    if (getJobState().isComplete()) return;
    set(jobState, BJobState.canceling);
    log("canceling");
    Thread t = thread;
    if (t != null) t.interrupt();
  }

  /** Reports the progress in percent. */
  public void progress(int percent)
  {
    setInt(progress, Math.max(0, Math.min(100, percent)));
    log("progress " + getProgress() + "%");
  }

  /** Adds a message to the job log. */
  public void log(String message)
  {
    log.add(BAbsTime.now().encodeToString() + " " + message);
    LOG.info(getType() + ": " + message);
  }

  public List<String> getLog() { return new ArrayList<>(log); }

  /** Waits for the job to end (at most timeout millis); true if it has ended. */
  public boolean join(long timeout) throws InterruptedException
  {
    Thread t = thread;
    if (t != null) t.join(timeout);
    return getJobState().isComplete();
  }
}
