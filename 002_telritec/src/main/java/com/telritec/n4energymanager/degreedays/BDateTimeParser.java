/*
 * Frozen enum with two parser choices: legacy (ordinal 0, the default) and jsr360 (ordinal 1).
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
    range = { @Range("legacy"), @Range("jsr360") },
    defaultValue = "legacy"
)
public final class BDateTimeParser extends BFrozenEnum
{

  public static final int LEGACY=0;
  public static final int JSR_360=1;

  public static final BDateTimeParser legacy=new BDateTimeParser(LEGACY);
  public static final BDateTimeParser jsr360=new BDateTimeParser(JSR_360);

  // Both factories look up the range through the legacy constant, so they return the two shared
  // constants rather than new instances. Valid ordinals are 0 and 1, and valid tags are legacy and
  // jsr360.
  public static BDateTimeParser make(int ordinal)
  {
    return (BDateTimeParser)legacy.getRange().get(ordinal, false);
  }

  public static BDateTimeParser make(String tag)
  {
    return (BDateTimeParser)legacy.getRange().get(tag);
  }

  private BDateTimeParser(int ordinal)
  {
    super(ordinal);
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDateTimeParser.class);
  public static final BDateTimeParser DEFAULT = legacy;

}
