/*
 * Stand-in for the Niagara host: the field editor of a dynamic time range, as text.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDynamicTimeRangeFE
  extends BTextFieldFE
{
  public static final Type TYPE = Sys.loadType(BDynamicTimeRangeFE.class);

  @Override
  public Type getType() { return TYPE; }
}
