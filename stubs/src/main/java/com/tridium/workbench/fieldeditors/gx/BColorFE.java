/*
 * Stand-in for the Niagara host: the field editor of a colour, as its "#rrggbb" text.
 */
package com.tridium.workbench.fieldeditors.gx;

import com.tridium.workbench.fieldeditors.BTextFieldFE;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BColorFE
  extends BTextFieldFE
{
  public static final Type TYPE = Sys.loadType(BColorFE.class);

  @Override
  public Type getType() { return TYPE; }
}
