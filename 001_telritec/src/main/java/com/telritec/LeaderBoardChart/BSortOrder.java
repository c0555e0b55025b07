/*
 * Frozen Baja enum holding the two sort directions, ascending (ordinal 1) and descending (ordinal
 * 2), with ascending as default; both make methods resolve values through the range shared by the
 * constants.
 */
package com.telritec.LeaderBoardChart;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(defaultValue="ascending", range = {
        @Range(ordinal = BSortOrder.ASCENDING, value = "ascending"),
        @Range(ordinal = BSortOrder.DESCENDING, value = "descending") } )

public final class BSortOrder extends BFrozenEnum
{
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Enum Range
public static final int ASCENDING    = 1;
public static final int DESCENDING    = 2;

  public static final BSortOrder ascending = new BSortOrder(ASCENDING);
  public static final BSortOrder descending = new BSortOrder(DESCENDING);

  public static BSortOrder make (int ordinal)
  {
    // The range reached through ascending holds both values, so make(2) returns descending.
    return (BSortOrder)ascending.getRange().get(ordinal, false);
  }

  public static BSortOrder make (String tag)
  {
    // Tags are the lowercase names from the @NiagaraEnum ranges, so make("descending") returns
    // descending.
    return (BSortOrder)ascending.getRange().get(tag);
  }
  
  private BSortOrder (int ordinal)
  {
    super(ordinal);
  }

  // Must name the same value as the annotation's defaultValue.
  public static final BSortOrder DEFAULT = ascending;

//endregion Enum Range

//region Type
  
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSortOrder.class);

//endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
