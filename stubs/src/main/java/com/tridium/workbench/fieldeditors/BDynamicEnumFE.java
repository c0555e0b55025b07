/*
 * Stand-in for the Niagara host: the field editor of a dynamic enum (a drop-down of its range's tags).
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDynamicEnumFE
  extends BFrozenEnumFE
{
  public static final Type TYPE = Sys.loadType(BDynamicEnumFE.class);

  @Override
  public Type getType() { return TYPE; }
}
