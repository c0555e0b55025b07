/*
 * Stand-in for the Niagara host: a Workbench tool, invoked from the Tools menu of a shell.
 */
package javax.baja.workbench.tool;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;

public abstract class BWbTool
  extends BComponent
{
  public static final Type TYPE = Sys.loadType(BWbTool.class);

  @Override
  public Type getType() { return TYPE; }

  public abstract CommandArtifact invoke(BWbShell shell) throws Exception;
}
