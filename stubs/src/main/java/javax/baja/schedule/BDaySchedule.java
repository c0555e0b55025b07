/*
 * Stand-in for the Niagara host: the events of one day, as dynamic BTimeSchedule children.
 */
package javax.baja.schedule;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDaySchedule
  extends BComponent
{
  public static final Type TYPE = Sys.loadType(BDaySchedule.class);

  @Override
  public Type getType() { return TYPE; }

  public BTimeSchedule[] getTimeSchedules() { return getChildren(BTimeSchedule.class); }

  @Override
  public void added(Property p, Context cx) { BControlSchedule.refresh(this); }

  @Override
  public void removed(Property p, BValue old, Context cx) { BControlSchedule.refresh(this); }
}
