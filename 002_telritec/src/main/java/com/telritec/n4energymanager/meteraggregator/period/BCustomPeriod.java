package com.telritec.n4energymanager.meteraggregator.period;

import com.tridium.bql.util.BDynamicTimeRange;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This aggregator-specific type represents a single "custom period" of the
 * meter aggregator: an event type, a time range and a value.
 */
@NiagaraType
@NiagaraProperties({
  // The event's range is not fixed here. BUserDefinedTimePeriods rewrites it from the tags of the
  // aggregator's period schedule whenever a period is added or synced.
  @NiagaraProperty(
      name = "event",
      type = "BDynamicEnum",
      defaultValue = "BDynamicEnum.DEFAULT",
      flags = Flags.SUMMARY
  ),
  @NiagaraProperty(
      name = "period",
      type = "BDynamicTimeRange",
      defaultValue = "BDynamicTimeRange.TODAY",
      flags = Flags.SUMMARY
  ),
  @NiagaraProperty(
      name = "value",
      type = "BStatusNumeric",
      flags = Flags.READONLY | Flags.SUMMARY,
      defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)"
  )
})
public class BCustomPeriod extends BComponent {

  /** Get the event property. */
  public BDynamicEnum getEvent() { return (BDynamicEnum)get(event); }

  /** Set the event property. */
  public void setEvent(BDynamicEnum v) { set(event, v, null); }
  public static final Property event = newProperty(Flags.SUMMARY, BDynamicEnum.DEFAULT, null);

  /** Get the period property. */
  public BDynamicTimeRange getPeriod() { return (BDynamicTimeRange)get(period); }

  /** Set the period property. */
  public void setPeriod(BDynamicTimeRange v) { set(period, v, null); }
  public static final Property period = newProperty(Flags.SUMMARY, BDynamicTimeRange.TODAY, null);

  /** Get the value property. */
  public BStatusNumeric getValue() { return (BStatusNumeric)get(value); }

  /** Set the value property. */
  public void setValue(BStatusNumeric v) { set(value, v, null); }
  // The value is read-only and starts with null status, so a period shows no valid value until
  // code sets it, and users cannot edit it.
  public static final Property value= newProperty(Flags.READONLY | Flags.SUMMARY, new BStatusNumeric(0.0, BStatus.nullStatus), null);

  /** Standard Niagara Type Constant for Component Types */
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCustomPeriod.class);
}
