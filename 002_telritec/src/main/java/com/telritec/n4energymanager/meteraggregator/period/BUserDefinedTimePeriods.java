/*
 * Maintains BCustomPeriod children whose event enum mirrors the range facet of the parent
 * BMeterAggregator's period schedule. The add action creates one new period with that range. The
 * sync action rewrites the range on every existing period and keeps each event's ordinal where the
 * schedule still defines it. Both actions look up the nearest BMeterAggregator ancestor and
 * proceed only when it reports a period schedule and a valid user time period schedule.
 */
package com.telritec.n4energymanager.meteraggregator.period;

import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.util.EvLog;
import com.tridium.driver.util.DrUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BEnumSchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This aggregator-specific container is used to represent multiple instances of
 * {@link BCustomPeriod}. The BCustomPeriod items itself are children of this
 * type.
 *
 */

@NiagaraType
@NiagaraActions({
  // Both actions are flagged async, so invoking them does not wait for periods to be added or
  // synchronised.
  @NiagaraAction(name = "addUserDefinedTimePeriod", flags = Flags.ASYNC),
  @NiagaraAction(name = "syncEventsTypes", flags = Flags.ASYNC),
})
@NiagaraProperty(
    name = "costMode",
    type = "BBoolean",
    defaultValue = "BBoolean.FALSE",
    flags = Flags.SUMMARY
)
public class BUserDefinedTimePeriods extends BComponent {


  public BUserDefinedTimePeriods(){
  }

  public static final Action addUserDefinedTimePeriod = newAction(Flags.ASYNC, null);
  public void addUserDefinedTimePeriod() { invoke(addUserDefinedTimePeriod, null, null); }

  public static final Action syncEventsTypes = newAction(Flags.ASYNC, null);
  public void syncEventsTypes() { invoke(syncEventsTypes, null, null); }


  public boolean getCostMode() { return getBoolean(costMode); }
  public void setCostMode(boolean v) { setBoolean(costMode, v, null); }
  public static final Property costMode = newProperty(Flags.SUMMARY, BBoolean.FALSE.as(BBoolean.class).getBoolean(), null);


  // Returns only the BCustomPeriod children, in child order.
  public BCustomPeriod[] getCustomPeriodsArray() {
    return getChildren(BCustomPeriod.class);
  }

  /** Standard Niagara Type Constant for Component Types */
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserDefinedTimePeriods.class);


  // Checks that a schedule exists before checking validity; if either check fails it logs a trace
  // and adds nothing.
  public void doAddUserDefinedTimePeriod() {
    BMeterAggregator agg = getParentAggregator();
    Optional<BEnumSchedule> schedule = agg.getPeriodSchedule();
    if(!schedule.isPresent()){
      EvLog.trace(agg.logPrefix() + " | Add Custom Period - No scheduler found");
      return;
    }
    if(agg.isUserTimePeriodScheduleValid()){
      BCustomPeriod period = new BCustomPeriod();
      setRange(period, getEnumPairs(schedule.get()));
      this.add(null, period);
    }
    else {
      EvLog.trace(agg.logPrefix() + " | Invalid User Defined Time Period found");
    }
    
  }

  private BMeterAggregator getParentAggregator() {
    // Walks up the tree to the nearest BMeterAggregator; both actions use the result directly, so
    // this component has to sit below an aggregator.
    return (BMeterAggregator) DrUtil.getParent(this, BMeterAggregator.TYPE);
  }

  // Checks validity before looking for the schedule; the ordinal-to-tag map is read once and
  // shared by every period.
  public void doSyncEventsTypes() {
    BCustomPeriod[] periods = getChildren(BCustomPeriod.class);

    BMeterAggregator agg = getParentAggregator();
    if(!agg.isUserTimePeriodScheduleValid()){
      EvLog.trace(agg.logPrefix() + " | Invalid User Defined Time Period found");
      return;
    }
    
    Optional<BEnumSchedule> schedule = agg.getPeriodSchedule();
    if(schedule.isPresent()){
			Map<Integer, String> enumPairs = getEnumPairs(schedule.get());
      for (BCustomPeriod period : periods) {
        if(agg.isUserTimePeriodScheduleValid()){
          setRange(period, enumPairs);
        }
      }
    }
    else{
      EvLog.error(agg.logPrefix() + "| Can not find Schedule");
    }
  }

  private Map<Integer, String> getEnumPairs(BEnumSchedule schedule) {
    // Expects a BEnumRange under the range key of the schedule's enum facets; for example,
    // ordinals 0, 1, 2 with tags a, b, c give the map {0=a, 1=b, 2=c}.
    BEnumRange range = (BEnumRange)schedule.getEnumFacets().getFacets().get("range");
    int[] ordinals = range.getOrdinals();
    Map<Integer, String> enumRange = new HashMap<Integer, String>();
    for (int i = 0; i < ordinals.length; i++) {
      enumRange.put(ordinals[i], range.getTag(ordinals[i]));
    }
    return enumRange;
  }

  private void setRange(BCustomPeriod period, Map<Integer, String> enumValues){
    int[] ordinals= new int[enumValues.size()];
    String[] tags= new String[enumValues.size()];
    int pos = 0;
    // Ordinals and tags are filled from the same entry at the same position, which keeps the two
    // arrays aligned for BEnumRange.make.
    for(Map.Entry<Integer, String> entry: enumValues.entrySet()){
      tags[pos] = entry.getValue();
      ordinals[pos] = entry.getKey();
      pos++;
    }
    BEnumRange range = BEnumRange.make(ordinals, tags);
    int ordinal = period.getEvent().getOrdinal();
    // Keeps the current event ordinal if the new range contains it, and otherwise falls back to
    // the first ordinal in the map's iteration order, which needs at least one entry. For example,
    // ordinal 1 against {0=a, 1=b} stays 1 with tag b, while ordinal 5 is replaced by the
    // fallback.
    period.setEvent(BDynamicEnum.make(range.isOrdinal(ordinal) ? ordinal : ordinals[0], range));
  }
}
