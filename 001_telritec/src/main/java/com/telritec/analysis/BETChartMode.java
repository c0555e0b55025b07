/*
 * Frozen Baja enum of chart time buckets, hourly (1), daily (2) and monthly (3), with daily as
 * default. The make methods resolve values by ordinal or by tag through the range shared by the
 * three constants.
 */
package com.telritec.analysis;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = 
  { 
    @Range(ordinal = BETChartMode.HOURLY,  value = "hourly"), 
    @Range(ordinal = BETChartMode.DAILY,  value = "daily"), 
    @Range(ordinal = BETChartMode.MONTHLY,  value = "monthly") 
  },
  defaultValue = "daily"
)
public final class BETChartMode extends BFrozenEnum
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Enum Range

public static final int HOURLY    = 1;
public static final int DAILY     = 2;
public static final int MONTHLY   = 3;

  public static final BETChartMode hourly =  new BETChartMode(HOURLY);
  public static final BETChartMode daily =  new BETChartMode(DAILY);
  public static final BETChartMode monthly =  new BETChartMode(MONTHLY);

  public static BETChartMode make (int ordinal)
  {
    // The hourly constant is only the way into the range, which holds all three values, so make(3)
    // returns monthly.
    return (BETChartMode)hourly.getRange().get(ordinal, false);
  }

  public static BETChartMode make (String tag)
  {
    // Tags are the lowercase names in the annotation, so make("daily") returns daily.
    return (BETChartMode)hourly.getRange().get(tag);
  }
  
  private BETChartMode (int ordinal)
  {
    super(ordinal);
  }

  // Must match the annotation's defaultValue of daily, not the first ordinal.
  public static final BETChartMode DEFAULT = daily;

//endregion Enum Range

//region Type
  
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BETChartMode.class);

//endregion Type
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
