/*
 * Stand-in for the Niagara host: the field editor of an enum: a drop-down of the tags of its range.
 * Choosing one marks the editor modified; saving answers the enum of the chosen ordinal.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.list.BListDropDown;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BFrozenEnumFE
  extends BWbFieldEditor
{
  public static final Type TYPE = Sys.loadType(BFrozenEnumFE.class);

  @Override
  public Type getType() { return TYPE; }

  private final BListDropDown list = new BListDropDown();
  private BEnumRange range = BEnumRange.DEFAULT;

  public BFrozenEnumFE()
  {
    setContent(list);
    linkTo(list, BListDropDown.valueModified, setModified);
  }

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    BEnum e = (BEnum)value;
    range = e.getRange();
    list.removeAllItems();
    int[] ordinals = range.getOrdinals();
    for (int i = 0; i < ordinals.length; i++)
    {
      list.addItem(range.getTag(ordinals[i]));
      if (ordinals[i] == e.getOrdinal()) list.setSelectedIndex(i);
    }
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
  {
    return list.getSelectedIndex() < 0 ? value : range.get(range.getOrdinals()[list.getSelectedIndex()]);
  }

  @Override
  protected void doSetReadonly(boolean readonly) { list.setEnabled(!readonly); }
}
