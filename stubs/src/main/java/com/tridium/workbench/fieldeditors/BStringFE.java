/*
 * Stand-in for the Niagara host: the field editor of a string, as text.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStringFE
  extends BTextFieldFE
{
  public static final Type TYPE = Sys.loadType(BStringFE.class);

  @Override
  public Type getType() { return TYPE; }
}
