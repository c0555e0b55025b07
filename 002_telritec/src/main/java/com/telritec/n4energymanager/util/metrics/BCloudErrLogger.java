package com.telritec.n4energymanager.util.metrics;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Settings slot of the service for cloud error logging.
 */
@NiagaraType
public final class BCloudErrLogger extends BComponent {

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCloudErrLogger.class);
}
