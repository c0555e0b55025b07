/*
 * Stand-in for the Niagara host: the station's alarm service. It keeps the alarms of this station run
 * in memory (open ones and those closed since) and logs each transition to the "alarm" logger. The
 * ackAlarm action (argument: the alarm's uuid) asks the alarm's source to acknowledge it.
 */
package javax.baja.alarm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.naming.UnresolvedException;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmService
  extends BComponent
  implements BIService
{
  public static final Action ackAlarm = newAction(0, BString.DEFAULT, null);

  public void ackAlarm(String uuid) { invoke(ackAlarm, BString.make(uuid), null); }

  public static final Type TYPE = Sys.loadType(BAlarmService.class);

  @Override
  public Type getType() { return TYPE; }

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  static final Logger LOG = Logger.getLogger("alarm");

  private final Map<String, BAlarmRecord> records = new LinkedHashMap<>();

  /** Records a new alarm or a change of a known one (matched by uuid). */
  public void routeAlarm(BAlarmRecord record)
  {
    BAlarmRecord copy = (BAlarmRecord)record.newCopy(true);
    synchronized (records) { records.put(copy.getUuid(), copy); }
    LOG.info("alarm " + transition(copy) + ": " + copy);
  }

  private static String transition(BAlarmRecord r)
  {
    if (r.isAcknowledged()) return r.isOpen() ? "acked" : "acked, closed";
    return r.isNormal() ? "normal" : "offnormal";
  }

  public BAlarmRecord getAlarm(String uuid)
  {
    synchronized (records)
    {
      BAlarmRecord r = records.get(uuid);
      return r == null ? null : (BAlarmRecord)r.newCopy(true);
    }
  }

  /** Every alarm of this station run, oldest first. */
  public BAlarmRecord[] getAlarms() { return list(false); }

  /** The alarms not yet normal and acknowledged. */
  public BAlarmRecord[] getOpenAlarms() { return list(true); }

  private BAlarmRecord[] list(boolean openOnly)
  {
    List<BAlarmRecord> out = new ArrayList<>();
    synchronized (records)
    {
      for (BAlarmRecord r : records.values()) if (!openOnly || r.isOpen()) out.add((BAlarmRecord)r.newCopy(true));
    }
    return out.toArray(new BAlarmRecord[0]);
  }

  /** Asks the alarm's source to acknowledge it (acknowledges it here if the source is gone). */
  public void doAckAlarm(BString uuid, Context cx)
  {
    BAlarmRecord request = getAlarm(uuid.getString());
    if (request == null) throw new IllegalArgumentException("No alarm " + uuid);
    request.setUser(cx == null || cx.getUser() == null ? "" : cx.getUser().getName());
    BObject source = null;
    try { source = request.getSource().get(); }
    catch (UnresolvedException e) { LOG.warning("alarm source not found: " + request.getSource()); }
    if (source instanceof BIAlarmSource) ((BIAlarmSource)source).ackAlarm(request);
    else acknowledge(request);
  }

  /** Marks the alarm acknowledged by the request's user. */
  void acknowledge(BAlarmRecord request)
  {
    BAlarmRecord r = getAlarm(request.getUuid());
    if (r == null) throw new IllegalArgumentException("No alarm " + request.getUuid());
    if (r.isAcknowledged()) return;
    r.setAckState(BAlarmRecord.ACKED);
    r.setAckTime(javax.baja.sys.BAbsTime.now());
    r.setUser(request.getUser());
    routeAlarm(r);
  }
}
