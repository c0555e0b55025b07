/*
 * Stand-in for the Niagara host: a component that raises alarms and is asked to acknowledge them.
 */
package javax.baja.alarm;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIAlarmSource
  extends BInterface
{
  Type TYPE = Sys.loadType(BIAlarmSource.class);

  /** Acknowledges the alarm (the alarm service calls this when a user acks one of the source's alarms). */
  BBoolean ackAlarm(BAlarmRecord ackRequest);
}
