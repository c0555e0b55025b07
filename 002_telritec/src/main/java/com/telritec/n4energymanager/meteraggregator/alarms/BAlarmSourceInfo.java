/*
 * Alarm source info for the aggregator's data quality alarms, extending Niagara's BAlarmSourceInfo
 * with an enable flag, a source name format, a minimum integrity percentage and an interval
 * tolerance. On start it hides every frozen slot except alarmClass and its own four, so the
 * property sheet shows only those. A change to minimumIntegrity is pushed to the enclosing
 * BMeterAggregator before the base change handling runs.
 */
package com.telritec.n4energymanager.meteraggregator.alarms;

import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.tridium.driver.util.DrUtil;

import java.util.Arrays;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;
import javax.baja.util.BFormat;

@NiagaraType
@NiagaraProperties
({
   @NiagaraProperty(
      name = "enabled",
      type = "boolean",
      defaultValue = "true"
   ),
   @NiagaraProperty(
      name = "sourceName",
      type = "BFormat",
      defaultValue = "BFormat.make(\"%parent.displayName%\")"
   ),
   @NiagaraProperty(
      name = "minimumIntegrity",
      type = "int",
      flags = Flags.SUMMARY,
      facets = {
         @Facet("BFacets.makeInt(1, 100)"),
         @Facet(name = "BFacets.UNITS", value = "UnitDatabase.getUnit(\"percent\")")
      },
      defaultValue = "80"
   ),
   @NiagaraProperty(
      name = "intervalTolerance",
      type = "int",
      defaultValue = "0",
      flags = Flags.SUMMARY,
      facets = {
         @Facet("BFacets.makeInt(0, 5)"),
         @Facet(name = "BFacets.UNITS", value = "UnitDatabase.getUnit(\"second\")")
      }
   )
})
public class BAlarmSourceInfo extends javax.baja.alarm.BAlarmSourceInfo {
   // Defaults to true, unlike the enabled flag of BDataQualitySettings, which defaults to false.
   public static final Property enabled = newProperty(0, true, null);

   public boolean getEnabled() {
      return this.getBoolean(enabled);
   }

   public void setEnabled(boolean v) {
      this.setBoolean(enabled, v, null);
   }
   // Defaults to the parent's display name through BFormat substitution.
   public static final Property sourceName = newProperty(0, BFormat.make("%parent.displayName%"), null);

   public BFormat getSourceName() {
      return (BFormat)this.get(sourceName);
   }

   public void setSourceName(BFormat v) {
      this.set(sourceName, v, null);
   }
   // Whole percent from 1 to 100, default 80; the facets bound the range offered when editing.
   public static final Property minimumIntegrity  = newProperty(Flags.SUMMARY, 80, BFacets.make(BFacets.makeInt(1, 100), BFacets.make(BFacets.UNITS, UnitDatabase.getUnit("percent"))));

   public int getMinimumIntegrity() {
      return this.getInt(minimumIntegrity);
   }

   public void setMinimumIntegrity(int v) {
      this.setInt(minimumIntegrity, v, null);
   }
   // Whole seconds from 0 to 5, default 0.
   public static final Property intervalTolerance = newProperty(Flags.SUMMARY, 0, BFacets.make(BFacets.makeInt(0, 5), BFacets.make(BFacets.UNITS, UnitDatabase.getUnit("second"))));

   public int getIntervalTolerance() {
      return this.getInt(intervalTolerance);
   }

   public void setIntervalTolerance(int v) {
      this.setInt(intervalTolerance, v, null);
   }

   @Override
   public Type getType() {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BAlarmSourceInfo.class);


   @Override
   public void started() throws Exception {
      super.started();
      // Flags are applied again on every start. Slots added at runtime are not frozen, so this
      // step never hides them.
      hideSlots();
   }

   @Override
   public void changed(Property property, Context context)
   {
      if(property.equals(minimumIntegrity)) {
         // Expects a BMeterAggregator ancestor, found with DrUtil.getParent; the int value is
         // passed on as it is.
         BMeterAggregator parent = (BMeterAggregator) DrUtil.getParent(this, BMeterAggregator.TYPE);
         parent.setDataQualityAlarmsMinimumIntegrity(getMinimumIntegrity());
      }
      // Runs for every property, including after the forward above, so the base alarm source
      // handling still sees each change.
      super.changed(property, context);
   }

   // Hide every frozen slot except the ones configured here
   private void hideSlots()
   {
      Arrays.stream(getSlotsArray())
            .filter(slot -> slot.isFrozen())
            .filter(slot -> !slot.equals(alarmClass) && !slot.equals(sourceName) && !slot.equals(enabled) && !slot.equals(minimumIntegrity) && !slot.equals(intervalTolerance))
            .forEach(slot -> setFlags(slot, Flags.HIDDEN));
   }
}
