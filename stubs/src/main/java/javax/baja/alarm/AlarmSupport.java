/*
 * Stand-in for the Niagara host: raises, clears and acknowledges the alarms of one alarm source
 * through the station's alarm service.
 */
package javax.baja.alarm;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;

public class AlarmSupport
{
  private final BIAlarmSource source;
  private final BAlarmSourceInfo info;
  private final List<String> offnormal = new ArrayList<>();

  public AlarmSupport(BIAlarmSource source, BAlarmSourceInfo info)
  {
    this.source = source;
    this.info = info;
  }

  /** Raises an offnormal alarm with the data (plus the source's name) and routes it. */
  public BAlarmRecord newOffnormalAlarm(BFacets alarmData)
  {
    BComponent c = (BComponent)source;
    BFacets data = BFacets.make(BFacets.make("sourceName", c.getDisplayName(BasicContext.NULL)), alarmData);
    BAlarmRecord r = new BAlarmRecord(c.getNavOrd(), info.getAlarmClass(), data);
    synchronized (offnormal) { offnormal.add(r.getUuid()); }
    route(r);
    return r;
  }

  /** Returns the source's offnormal alarms to normal, adding the data to theirs. */
  public void toNormal(BFacets alarmData, Context cx)
  {
    List<String> uuids;
    synchronized (offnormal)
    {
      uuids = new ArrayList<>(offnormal);
      offnormal.clear();
    }
    BAlarmService service = service();
    for (String uuid : uuids)
    {
      BAlarmRecord r = service == null ? null : service.getAlarm(uuid);
      if (r == null) continue;
      r.setSourceState(BAlarmRecord.NORMAL);
      r.setNormalTime(BAbsTime.now());
      r.setAlarmData(BFacets.make(r.getAlarmData(), alarmData));
      route(r);
    }
  }

  /** Acknowledges the alarm of the request, by the request's user. */
  public BBoolean ackAlarm(BAlarmRecord ackRequest)
  {
    BAlarmService service = service();
    if (service == null) return BBoolean.FALSE;
    service.acknowledge(ackRequest);
    return BBoolean.TRUE;
  }

  private void route(BAlarmRecord r)
  {
    BAlarmService service = service();
    if (service != null) service.routeAlarm(r);
  }

  private BAlarmService service()
  {
    try { return (BAlarmService)Sys.getService(BAlarmService.TYPE); }
    catch (ServiceNotFoundException e)
    {
      BAlarmService.LOG.warning("No AlarmService: alarm of " + ((BComponent)source).getNavOrd() + " not recorded");
      return null;
    }
  }
}
