/*
 * Frozen Niagara enum with two fixed values, rewrite at ordinal 1 and append at ordinal 2,
 * defaulting to rewrite.
 */
package com.telritec.n4energymanager.util.dev;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Rewrite policy: rewrite or append.
 */
@NiagaraType
@NiagaraEnum(
        range = {
                @Range(value = "rewrite", ordinal = 1),
                @Range(value = "append", ordinal = 2)
        },
        defaultValue = "rewrite"
)
public final class BRewritePolicy
        extends BFrozenEnum {
    /*-
      <enum range="{ @Range(value = "rewrite", ordinal = 1),
                      @Range(value = "append", ordinal = 2)}" defaultValue="rewrite"/>
     */

//region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  public static BRewritePolicy make(int ordinal)
  {
    // Looks the ordinal up in the range shared by all instances, reached through the rewrite
    // constant; make(2) returns append.
    return (BRewritePolicy)rewrite.getRange().get(ordinal, false);
  }

  public static BRewritePolicy make(String tag)
  {
    // Same lookup by tag name: make("append") returns the append instance and make("rewrite") the
    // rewrite one.
    return (BRewritePolicy)rewrite.getRange().get(tag);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BRewritePolicy(int ordinal)
  {
    // Private, so the two static constants are the only instances this class creates.
    super(ordinal);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final int REWRITE = 1;

  // Ordinals start at 1; no value uses 0.
  public static final int APPEND = 2;

  // The constants are built from the ordinal ints above, so REWRITE and rewrite.getOrdinal()
  // agree.
  public static final BRewritePolicy rewrite = new BRewritePolicy(REWRITE);
  public static final BRewritePolicy append = new BRewritePolicy(APPEND);

  /** The default value for this type. */
  public static final BRewritePolicy DEFAULT = rewrite;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BRewritePolicy.class);
  
//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

}
