/*
 * Defines a frozen Niagara enum that picks whether a menu shows icons, text or both, with ordinals
 * 1 to 3 and iconAndText as the default; make maps an ordinal or tag back to one of the three
 * shared constants.
 */
package com.telritec.verticalmenu;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = {
    @Range(ordinal = 1, value = "icon"),
    @Range(ordinal = 2, value = "text"),
    @Range(ordinal = 3, value = "iconAndText")},
  
  defaultValue = "iconAndText"
)
public final class BMenuEnum extends BFrozenEnum
{
  // These numbers must equal the @Range ordinals above, which start at 1, not 0.
  public static final int ICON           = 1;
  public static final int TEXT = 2;
  public static final int ICON_AND_TEXT = 3;
  
  public static final BMenuEnum icon     = new BMenuEnum(ICON);
  public static final BMenuEnum text = new BMenuEnum(TEXT);
  public static final BMenuEnum iconAndText = new BMenuEnum(ICON_AND_TEXT);
  
  private BMenuEnum(int ordinal) { super(ordinal); }

  /**
   * Get the MenuEnum instance for the specified ordinal.
   */
  public static BMenuEnum make(int ordinal)
  {
    // Any constant's getRange gives the range shared by the whole type, so icon serves only as a
    // handle; for example, make(3) returns iconAndText.
    return (BMenuEnum) icon.getRange().get(ordinal, false);
  }
  public static BMenuEnum make(String tag)
  {
    return (BMenuEnum) icon.getRange().get(tag);
  }

  public static final BMenuEnum DEFAULT = iconAndText;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
public Type getType() { return TYPE; }
/** Type for BMenuEnum. */
public static final Type TYPE = Sys.loadType(BMenuEnum.class);

}
