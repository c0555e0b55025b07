/*
 * Stand-in for the Niagara host: the field editor of a time (BAbsTime), as text.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDateFE
  extends BTextFieldFE
{
  public static final Type TYPE = Sys.loadType(BDateFE.class);

  @Override
  public Type getType() { return TYPE; }

  public BDateFE() {}

  public BDateFE(BAbsTime time) { loadValue(time); }
}
