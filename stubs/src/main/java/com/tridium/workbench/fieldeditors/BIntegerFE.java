/*
 * Stand-in for the Niagara host: the field editor of an integer, as text.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BIntegerFE
  extends BTextFieldFE
{
  public static final Type TYPE = Sys.loadType(BIntegerFE.class);

  @Override
  public Type getType() { return TYPE; }
}
