/*
 * Niagara component type with no slots of its own. The weather service holds one as its
 * registerWeatherStation property, which a register button field editor displays.
 */
package com.telritec.n4energymanager.weather;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BWeatherRegistration extends BComponent {

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  //@formatter:off
  @Override
  public Type getType() { return TYPE; }
  /**
   * Type of BWeatherRegistration.
   */
  public static final Type TYPE = Sys.loadType(BWeatherRegistration.class);
  //@formatter:on
}
