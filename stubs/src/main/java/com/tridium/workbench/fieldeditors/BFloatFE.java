/*
 * Stand-in for the Niagara host: the field editor of a float (or other number), as text.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFloatFE
  extends BTextFieldFE
{
  public static final Type TYPE = Sys.loadType(BFloatFE.class);

  @Override
  public Type getType() { return TYPE; }
}
