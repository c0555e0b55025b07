/*
 * Frozen Niagara enum of weather point kinds. Its range holds a single tag, temperature, with
 * ordinal 0, which is also DEFAULT. Both make methods look values up through that range.
 */
package com.telritec.n4energymanager.weather;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWeatherPointType defines the types of weather points.
 */
@NiagaraType
@NiagaraEnum(
  range = @Range("temperature")
)
public final class BWeatherPointType extends BFrozenEnum
{
  public static final int TEMPERATURE = 0;


  public static final BWeatherPointType temperature = new BWeatherPointType(TEMPERATURE);
  
  /**
   * The ordinal is resolved through the range of the temperature constant; 0 yields temperature.
   */
  public static BWeatherPointType make(int ordinal)
  {
    return (BWeatherPointType)BWeatherPointType.temperature.getRange().get(ordinal, false);
  }
  
  /**
   * The tag is resolved through the same range, so "temperature" yields the temperature constant.
   */
  public static BWeatherPointType make(String tag)
  {
    return (BWeatherPointType)temperature.getRange().get(tag);
  }
  
  ////////////////////////////////////////////////////////////////
  // Private Constructor
  ////////////////////////////////////////////////////////////////
  
  private BWeatherPointType(int ordinal)
  {
    super(ordinal);
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BWeatherPointType DEFAULT = BWeatherPointType.temperature;
    
//region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeatherPointType.class);
//@formatter:on
//endregion /*+ ------------- END BAJA AUTO GENERATED CODE ------------- +*/
}
