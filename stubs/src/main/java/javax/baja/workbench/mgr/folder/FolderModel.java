/*
 * Stand-in for the Niagara host: the model of a manager whose target holds folders too.
 */
package javax.baja.workbench.mgr.folder;

import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.workbench.mgr.MgrModel;

public class FolderModel
  extends MgrModel
{
  public FolderModel(BFolderManager manager) { super(manager); }

  public Type getFolderType() { return BFolder.TYPE; }
}
