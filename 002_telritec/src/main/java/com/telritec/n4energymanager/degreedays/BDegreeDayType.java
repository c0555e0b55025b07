/*
 * Frozen enum selecting which side of the base temperature counts in
 * BDegreeDay.calculateDegreeDays. heatingDegreeDay (ordinal 0, the default) counts readings below
 * the base, and coolingDegreeDay (ordinal 1) counts readings above it.
 */
package com.telritec.n4energymanager.degreedays;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
    range = { @Range("heatingDegreeDay"), @Range("coolingDegreeDay") }
)
public final class BDegreeDayType extends BFrozenEnum
{

  public static final int HEATING_DEGREE_DAY=0;
  public static final int COOLING_DEGREE_DAY=1;

  public static final BDegreeDayType heatingDegreeDay =new BDegreeDayType(HEATING_DEGREE_DAY);
  public static final BDegreeDayType coolingDegreeDay=new BDegreeDayType(COOLING_DEGREE_DAY);

  public static BDegreeDayType make(int ordinal)
  {
    return (BDegreeDayType) heatingDegreeDay.getRange().get(ordinal, false);
  }

  // Tags match the range names heatingDegreeDay and coolingDegreeDay. Lookup goes through the
  // range of the shared constants, so the singletons are returned.
  public static BDegreeDayType make(String tag)
  {
    return (BDegreeDayType) heatingDegreeDay.getRange().get(tag);
  }

  private BDegreeDayType(int ordinal)
  {
    super(ordinal);
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDegreeDayType.class);

  public static final BDegreeDayType DEFAULT = heatingDegreeDay;

}
