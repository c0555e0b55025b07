/*
 * Stand-in for the Niagara host: the controller of a folder manager: New Folder, and a double-click
 * on a folder shows that folder in the manager.
 */
package javax.baja.workbench.mgr.folder;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrController;

public class FolderController
  extends MgrController
{
  public final MgrCommand newFolder;

  public FolderController(BFolderManager manager)
  {
    super(manager);
    newFolder = new MgrCommand(manager, "New Folder")
    {
      @Override
      public CommandArtifact doInvoke() throws Exception
      {
        BComponent target = getManager().getModel().getTarget();
        boolean workbench = !Sys.isStation() && Sys.getConnectedStation() != null;
        Sys.setWorkbenchThread(false);
        try { target.add("NewFolder?", (BComponent)folderType().getInstance()); }
        finally { Sys.setWorkbenchThread(workbench); }
        return null;
      }
    };
  }

  private javax.baja.sys.Type folderType() { return ((FolderModel)getManager().getModel()).getFolderType(); }

  @Override
  protected IMgrCommand[] makeCommands() { return new IMgrCommand[] { newCommand, edit, discover, add, newFolder }; }

  public BComponent[] getSelectedComponentsWithoutFolders()
  {
    List<BComponent> out = new ArrayList<>();
    for (BComponent c : getSelectedComponents()) if (!c.getType().is(folderType())) out.add(c);
    return out.toArray(new BComponent[0]);
  }

  @Override
  public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int column)
  {
    BComponent c = table.getComponentAt(row);
    if (c != null && c.getType().is(folderType())) getManager().loadValue(c, null);
    else super.cellDoubleClicked(table, event, row, column);
  }
}
