/*
 * Stand-in for the Niagara host: a weekly schedule of control values. Each day of the week holds
 * events (start, finish, value); at a time covered by an event the output is the event's value,
 * otherwise the default output. While running, out follows the output and is updated at each event.
 */
package javax.baja.schedule;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TreeSet;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

public abstract class BControlSchedule
  extends BAbstractSchedule
{
  public static final Property week = newProperty(0, new BWeekSchedule(), null);

  public BWeekSchedule getWeek() { return (BWeekSchedule)get(week); }

  public static final Action execute = newAction(Flags.HIDDEN, null);

  public void execute() { invoke(execute, null, null); }

  public static final Type TYPE = Sys.loadType(BControlSchedule.class);

  @Override
  public Type getType() { return TYPE; }

  private Clock.Ticket ticket;

  /** The value stored as default output (the defaultOutput property of each kind of schedule). */
  protected abstract BStatusValue getStoredDefault();

  /** The out property of each kind of schedule. */
  protected abstract Property getOutProperty();

  /** A value (a status value, or a plain value or text) as this schedule's output type. */
  protected abstract BStatusValue toOutput(BValue value, BStatus status);

  public BStatusValue getDefaultOutput() { return convert(getStoredDefault()); }

  /**
   * The output comes from the weekly events alone in this stub, whereas Niagara's weekly schedules
   * also apply special events, which override the week.
   */
  @Override
  public BStatusValue getOutput(BAbsTime at)
  {
    ZonedDateTime t = Instant.ofEpochMilli(at.getMillis()).atZone(getZoneId());
    long tod = t.toLocalTime().toNanoOfDay() / 1_000_000L;
    for (BTimeSchedule e : getWeek().getDay(t.getDayOfWeek()).getTimeSchedules())
      if (e.covers(tod)) return convert(e.getValue());
    return getDefaultOutput();
  }

  private BStatusValue convert(BValue v)
  {
    if (v instanceof BStatusValue) return toOutput(((BStatusValue)v).getValueValue(), ((BStatusValue)v).getStatus());
    return toOutput(v, BStatus.ok);
  }

  @Override
  public BAbsTime nextEvent(BAbsTime after)
  {
    ZoneId zone = getZoneId();
    LocalDate day = Instant.ofEpochMilli(after.getMillis()).atZone(zone).toLocalDate();
    for (int i = 0; i <= 7; i++, day = day.plusDays(1))
    {
      TreeSet<Long> bounds = new TreeSet<>();
      for (BTimeSchedule e : getWeek().getDay(day.getDayOfWeek()).getTimeSchedules())
      {
        if (e.endMillis() <= e.startMillis()) continue;
        bounds.add(at(day, e.startMillis(), zone));
        bounds.add(at(day, e.endMillis(), zone));
      }
      for (long b : bounds)
      {
        if (b <= after.getMillis()) continue;
        BAbsTime t = BAbsTime.make(b, after.getTimeZone());
        if (!getOutput(t).equivalent(getOutput(BAbsTime.make(b - 1, after.getTimeZone())))) return t;
      }
    }
    return null;
  }

  private static long at(LocalDate day, long millisOfDay, ZoneId zone)
  {
    ZonedDateTime t = millisOfDay >= 86_400_000L
      ? day.plusDays(1).atStartOfDay(zone)
      : ZonedDateTime.of(day, LocalTime.ofNanoOfDay(millisOfDay * 1_000_000L), zone);
    return t.toInstant().toEpochMilli();
  }

////////////////////////////////////////////////////////////////
// Out
////////////////////////////////////////////////////////////////

  /** Sets out to the output now and arms a timer for the next event. */
  public void doExecute()
  {
    BAbsTime now = BAbsTime.make(Clock.millis(), BTimeZone.getLocal());
    BStatusValue v = getOutput(now);
    if (!v.equivalent(get(getOutProperty()))) set(getOutProperty(), v);
    synchronized (this)
    {
      if (ticket != null) ticket.cancel();
      BAbsTime next = isRunning() ? nextEvent(now) : null;
      ticket = next == null ? null : Clock.schedule(this, next, execute, null);
    }
  }

  @Override
  public void started() throws Exception { doExecute(); }

  @Override
  public synchronized void stopped() throws Exception
  {
    if (ticket != null) ticket.cancel();
    ticket = null;
  }

  @Override
  public void changed(Property p, Context cx)
  {
    if (p != getOutProperty()) refresh(this);
  }

  /** Re-evaluates out of the running schedule that holds c (after an edit of its events). */
  static void refresh(BComplex c)
  {
    while (c != null && !(c instanceof BControlSchedule)) c = c.getParent();
    if (c != null && ((BControlSchedule)c).isRunning()) ((BControlSchedule)c).doExecute();
  }
}
