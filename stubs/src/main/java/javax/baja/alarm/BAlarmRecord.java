/*
 * Stand-in for the Niagara host: one alarm: its source, class, times, state (offnormal or normal),
 * acknowledgement (unacked or acked) and data.
 */
package javax.baja.alarm;

import java.util.UUID;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds one alarm as struct properties, with the source and acknowledgement states kept as plain
 * strings from the four constants; the constructor gives a random UUID and the current time, and
 * isOpen stays true until the state is normal and, when ackRequired is set, the ack state is
 * acked.
 */
public class BAlarmRecord
  extends BStruct
{
  public static final String OFFNORMAL = "offnormal";
  public static final String NORMAL = "normal";
  public static final String UNACKED = "unacked";
  public static final String ACKED = "acked";

  public static final Property uuid = newProperty(0, "", null);
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);
  public static final Property source = newProperty(0, BOrd.NULL, null);
  public static final Property alarmClass = newProperty(0, "", null);
  public static final Property sourceState = newProperty(0, OFFNORMAL, null);
  public static final Property ackState = newProperty(0, UNACKED, null);
  public static final Property ackRequired = newProperty(0, true, null);
  public static final Property normalTime = newProperty(0, BAbsTime.NULL, null);
  public static final Property ackTime = newProperty(0, BAbsTime.NULL, null);
  public static final Property user = newProperty(0, "", null);
  public static final Property alarmData = newProperty(0, BFacets.NULL, null);

  public String getUuid() { return getString(uuid); }
  public void setUuid(String v) { setString(uuid, v, null); }
  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }
  public BOrd getSource() { return (BOrd)get(source); }
  public void setSource(BOrd v) { set(source, v, null); }
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }
  public String getSourceState() { return getString(sourceState); }
  public void setSourceState(String v) { setString(sourceState, v, null); }
  public String getAckState() { return getString(ackState); }
  public void setAckState(String v) { setString(ackState, v, null); }
  public boolean getAckRequired() { return getBoolean(ackRequired); }
  public void setAckRequired(boolean v) { setBoolean(ackRequired, v, null); }
  public BAbsTime getNormalTime() { return (BAbsTime)get(normalTime); }
  public void setNormalTime(BAbsTime v) { set(normalTime, v, null); }
  public BAbsTime getAckTime() { return (BAbsTime)get(ackTime); }
  public void setAckTime(BAbsTime v) { set(ackTime, v, null); }
  public String getUser() { return getString(user); }
  public void setUser(String v) { setString(user, v, null); }
  public BFacets getAlarmData() { return (BFacets)get(alarmData); }
  public void setAlarmData(BFacets v) { set(alarmData, v, null); }

  public static final Type TYPE = Sys.loadType(BAlarmRecord.class);

  @Override
  public Type getType() { return TYPE; }

  public BAlarmRecord() {}

  /** A new offnormal, unacked alarm of the source, stamped now. */
  public BAlarmRecord(BOrd source, String alarmClass, BFacets alarmData)
  {
    setUuid(UUID.randomUUID().toString());
    setTimestamp(BAbsTime.now());
    setSource(source);
    setAlarmClass(alarmClass);
    setAlarmData(alarmData);
  }

  public boolean isNormal() { return NORMAL.equals(getSourceState()); }

  public boolean isAcknowledged() { return ACKED.equals(getAckState()); }

  /** Open until it is back to normal and (if required) acknowledged. */
  public boolean isOpen() { return !isNormal() || (getAckRequired() && !isAcknowledged()); }

  @Override
  public String toString()
  {
    return getUuid() + " " + getSource() + " " + getSourceState() + "/" + getAckState() + " class=" + getAlarmClass() + " " + getAlarmData();
  }
}
