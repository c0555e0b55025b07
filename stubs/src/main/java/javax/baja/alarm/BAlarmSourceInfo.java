/*
 * Stand-in for the Niagara host: how an alarm source's alarms are routed (its alarm class).
 */
package javax.baja.alarm;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmSourceInfo
  extends BComponent
{
  public static final Property alarmClass = newProperty(0, "defaultAlarmClass", null);

  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  public static final Type TYPE = Sys.loadType(BAlarmSourceInfo.class);

  @Override
  public Type getType() { return TYPE; }
}
