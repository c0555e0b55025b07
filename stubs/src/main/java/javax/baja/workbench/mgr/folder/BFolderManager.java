/*
 * Stand-in for the Niagara host: a manager of a target whose components may sit in folders.
 */
package javax.baja.workbench.mgr.folder;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;

public abstract class BFolderManager
  extends BAbstractManager
{
  public static final Type TYPE = Sys.loadType(BFolderManager.class);

  @Override
  public Type getType() { return TYPE; }

  @Override
  protected MgrModel makeModel() { return new FolderModel(this); }

  @Override
  protected MgrController makeController() { return new FolderController(this); }
}
