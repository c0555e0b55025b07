/*
 * Defines a frozen Niagara enum with three values, custom, nature and urban, each held as a
 * singleton constant. Lookups by ordinal or by tag both go through the range that the annotation
 * declares, and DEFAULT points at custom.
 */
package com.telritec.n4energymanager.util;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = {
    @Range("custom"),
    @Range("nature"),
    @Range("urban")
  }
)
public final class BColorScheme extends BFrozenEnum
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int CUSTOM = 0;
  public static final int NATURE = 1;
  public static final int URBAN = 2;

  public static final BColorScheme custom = new BColorScheme(CUSTOM);
  public static final BColorScheme nature = new BColorScheme(NATURE);
  public static final BColorScheme urban = new BColorScheme(URBAN);

  // Any constant reaches the same shared range, so custom serves only as the way into it; for
  // example, make(1) yields the nature singleton.
  public static BColorScheme make(int ordinal)
  {
    return (BColorScheme)custom.getRange().get(ordinal, false);
  }

  public static BColorScheme make(String tag)
  {
    // Tags are the annotation's range names, so make("urban") returns the urban singleton.
    return (BColorScheme)custom.getRange().get(tag);
  }

  private BColorScheme(int ordinal)
  {
    super(ordinal);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BColorScheme.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  // Default value is custom
  public static final BColorScheme DEFAULT = custom;

}
