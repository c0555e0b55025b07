/*
 * Niagara component type with no properties or actions of its own; only its registered Type is
 * declared here.
 */
package com.telritec.n4energymanager.util.metrics;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Settings slot of the service for usage analytics.
 */
@NiagaraType
public final class BUsageAnalytics extends BComponent {

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BUsageAnalytics.class);
}
