/*
 * Stand-in for the Niagara host: one event of a day: from start up to (not including) finish, the
 * schedule outputs value. A finish of midnight is the end of the day. The value is a status value or
 * a plain value (a number, enum, boolean, or text such as "0.25", "peak" or "true") that the schedule
 * reads as its output type; an empty text outputs null.
 */
package javax.baja.schedule;

import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTimeSchedule
  extends BComponent
{
  public static final Property start = newProperty(0, BTime.MIDNIGHT, null);
  public static final Property finish = newProperty(0, BTime.MIDNIGHT, null);
  public static final Property value = newProperty(0, BString.DEFAULT, null);

  public BTime getStart() { return (BTime)get(start); }
  public void setStart(BTime v) { set(start, v, null); }
  public BTime getFinish() { return (BTime)get(finish); }
  public void setFinish(BTime v) { set(finish, v, null); }
  public BValue getValue() { return get(value); }
  public void setValue(BValue v) { set(value, v, null); }

  public static final Type TYPE = Sys.loadType(BTimeSchedule.class);

  @Override
  public Type getType() { return TYPE; }

  public BTimeSchedule() {}

  public BTimeSchedule(BTime start, BTime finish, BValue value)
  {
    setStart(start);
    setFinish(finish);
    setValue(value);
  }

  /** Start of the event in millis of the day. */
  long startMillis() { return getStart().getTimeOfDayMillis(); }

  /** End of the event in millis of the day (24h for a midnight finish). */
  long endMillis()
  {
    long f = getFinish().getTimeOfDayMillis();
    return f == 0 ? 86_400_000L : f;
  }

  boolean covers(long millisOfDay) { return startMillis() <= millisOfDay && millisOfDay < endMillis(); }

  @Override
  public void changed(Property p, Context cx) { BControlSchedule.refresh(this); }
}
