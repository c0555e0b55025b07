/*
 * Stand-in for the Niagara host: the seven day schedules of a weekly schedule.
 */
package javax.baja.schedule;

import java.time.DayOfWeek;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWeekSchedule
  extends BComponent
{
  public static final Property sunday = newProperty(0, new BDaySchedule(), null);
  public static final Property monday = newProperty(0, new BDaySchedule(), null);
  public static final Property tuesday = newProperty(0, new BDaySchedule(), null);
  public static final Property wednesday = newProperty(0, new BDaySchedule(), null);
  public static final Property thursday = newProperty(0, new BDaySchedule(), null);
  public static final Property friday = newProperty(0, new BDaySchedule(), null);
  public static final Property saturday = newProperty(0, new BDaySchedule(), null);

  public BDaySchedule getSunday() { return (BDaySchedule)get(sunday); }
  public BDaySchedule getMonday() { return (BDaySchedule)get(monday); }
  public BDaySchedule getTuesday() { return (BDaySchedule)get(tuesday); }
  public BDaySchedule getWednesday() { return (BDaySchedule)get(wednesday); }
  public BDaySchedule getThursday() { return (BDaySchedule)get(thursday); }
  public BDaySchedule getFriday() { return (BDaySchedule)get(friday); }
  public BDaySchedule getSaturday() { return (BDaySchedule)get(saturday); }

  public static final Type TYPE = Sys.loadType(BWeekSchedule.class);

  @Override
  public Type getType() { return TYPE; }

  public BDaySchedule getDay(DayOfWeek day)
  {
    Property[] days = { monday, tuesday, wednesday, thursday, friday, saturday, sunday };
    return (BDaySchedule)get(days[day.getValue() - 1]);
  }
}
