/*
 * Stand-in for the Niagara host: the program service; holds whether station code may launch processes.
 */
package com.tridium.program;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BProgramService
  extends BComponent
  implements BIService
{
  public static final Property allowProgramRuntimeExec = newProperty(0, false, null);

  public boolean getAllowProgramRuntimeExec() { return getBoolean(allowProgramRuntimeExec); }
  public void setAllowProgramRuntimeExec(boolean v) { setBoolean(allowProgramRuntimeExec, v, null); }

  public static final Type TYPE = Sys.loadType(BProgramService.class);

  @Override
  public Type getType() { return TYPE; }

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
}
