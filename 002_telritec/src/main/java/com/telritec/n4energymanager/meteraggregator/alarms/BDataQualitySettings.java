/*
 * Component that holds the data quality alarm settings: an enable flag, a start-up inhibit time,
 * and the offline and inactive thresholds as writable intervals. canRaiseAlarms combines the flag
 * with system uptime, so alarms stay off for a while after start. spy shows that result on the
 * diagnostic page.
 */
package com.telritec.n4energymanager.meteraggregator.alarms;

import com.telritec.n4energymanager.license.MeterMetrics;
import com.telritec.n4energymanager.meteraggregator.BWritableInterval;
import com.telritec.n4energymanager.meteraggregator.enums.BChronoUnit;
import com.telritec.n4energymanager.util.EV;

import javax.baja.io.HtmlWriter;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties({
   @NiagaraProperty(
      name = "enabled",
      defaultValue = "false",
      type = "boolean"
   ),
   @NiagaraProperty(
      name = "inhibit",
      defaultValue = "BRelTime.makeMinutes(10)",
      type = "baja:RelTime"
   ),
   @NiagaraProperty(
      name = "offlineThreshold",
      type = "BWritableInterval",
      defaultValue = "OFFLINE_DEFAULT",
      flags = Flags.SUMMARY
   ),
   @NiagaraProperty(
      name = "inactiveThreshold",
      type = "BWritableInterval",
      defaultValue = "INACTIVE_DEFAULT",
      flags = Flags.SUMMARY
   )
})
public class BDataQualitySettings extends BComponent
{

    // One hour each; these shared instances serve as the defaults of the two threshold properties
    // below.
    public static final BWritableInterval OFFLINE_DEFAULT = new BWritableInterval(1L, BChronoUnit.hours);
    public static final BWritableInterval INACTIVE_DEFAULT = new BWritableInterval(1L, BChronoUnit.hours);

    /*
    enabled
   */
    public static final Property enabled = newProperty(0, false ,null);
    // Defaults to false, so canRaiseAlarms returns false until this is turned on.
    public boolean getEnabled() { return getBoolean(enabled); }
    public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

    /*
    inhibit
   */
    public static final Property inhibit = newProperty(0, BRelTime.makeMinutes(10) ,null);
    // Ten minutes by default; compared with system uptime in canRaiseAlarms.
    public BRelTime getInhibit() { return (BRelTime)get(inhibit); }
    public void setInhibit(BRelTime v) { set(inhibit,v,null); }

    /*
    offlineThreshold
   */
    public static final Property offlineThreshold = newProperty(Flags.SUMMARY, OFFLINE_DEFAULT, null);
    // Both thresholds default to one hour and are flagged to show in summary views.
    public BWritableInterval getOfflineThreshold() {  return (BWritableInterval)get(offlineThreshold); }
    public void setOfflineThreshold(BWritableInterval b) { set(offlineThreshold, b, null); }

    /*
    inactiveThreshold
   */
    public static final Property inactiveThreshold = newProperty(Flags.SUMMARY, INACTIVE_DEFAULT, null);
    public BWritableInterval getInactiveThreshold() {  return (BWritableInterval)get(inactiveThreshold); }
    public void setInactiveThreshold(BWritableInterval b) { set(inactiveThreshold, b, null); }

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BDataQualitySettings.class);

    public boolean canRaiseAlarms()
   {
      // The comparison is strict. With a 10 minute inhibit, uptime of exactly 10 minutes gives
      // false, and 10 minutes plus 1 ms gives true if enabled. An inhibit of zero only needs
      // uptime above zero.
      boolean inhibitElapsed = MeterMetrics.getSystemUpTime().getMillis() > getInhibit().getMillis();
      return inhibitElapsed && getEnabled();
   }

    @Override
   public void spy(SpyWriter out) throws Exception
   {
      // An exception while writing the table is logged and swallowed, so super.spy below still
      // runs.
      try (HtmlWriter html = new HtmlWriter(out))
      {
         html.startTable(false);
         html.tr("Can Raise alarms : ", canRaiseAlarms());
         html.endTable();
         html.nl();
         html.flush();
      }
      catch (Exception e)
      {
         EV.logException(e);
      }
      super.spy(out);
   }
}
