/*
 * Stand-in for the Niagara host: the edit dialog of a manager, over rows of new or existing components.
 * No dialog blocks here: invoke shows the rows as the dialog's message and takes its OK at once. Then
 * each row's editable cells are saved and each new component is added to the manager's target, on the
 * station's side (as the station does it for a connected Workbench).
 */
package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.CommandArtifact;

public class MgrEdit
{
  private final BAbstractManager manager;
  private final String title;
  private final List<MgrEditRow> rows = new ArrayList<>();

  public MgrEdit(BAbstractManager manager, String title)
  {
    this.manager = manager;
    this.title = title;
  }

  /** A row for a new component of the first type. */
  public MgrEditRow addRow(Object discovery, MgrTypeInfo[] types) throws Exception
  {
    MgrEditRow row = new MgrEditRow(manager.getModel().getColumns(), types[0].newInstance(), types[0].getType().getTypeName(), true);
    rows.add(row);
    return row;
  }

  /** A row editing an existing component. */
  public MgrEditRow addRow(BComponent component) throws Exception
  {
    MgrEditRow row = new MgrEditRow(manager.getModel().getColumns(), component, component.getName(), false);
    rows.add(row);
    return row;
  }

  public MgrEditRow[] getRows() { return rows.toArray(new MgrEditRow[0]); }

  public CommandArtifact invoke(Context cx) throws Exception
  {
    if (rows.isEmpty()) return null;
    StringBuilder text = new StringBuilder();
    for (MgrEditRow row : rows)
    {
      text.append("\n  ").append(row.getName()).append(" (").append(row.getTarget().getType()).append(')');
      MgrColumn[] cols = row.getColumns();
      for (int i = 0; i < cols.length; i++)
        if (cols[i].isEditable() && row.getCell(i) != null && !(cols[i] instanceof MgrColumn.Name)) text.append(' ').append(cols[i].getDisplayName()).append('=').append(row.getCell(i).toString(null));
    }
    if (BDialog.open(manager, title, text.toString(), BDialog.OK | BDialog.CANCEL) != BDialog.OK) return null;
    boolean workbench = !Sys.isStation() && Sys.getConnectedStation() != null;
    Sys.setWorkbenchThread(false);
    try
    {
      BComponent parent = manager.getModel().getTarget();
      for (MgrEditRow row : rows)
      {
        MgrColumn[] cols = row.getColumns();
        for (int i = 0; i < cols.length; i++) if (cols[i].isEditable() && row.getCell(i) != null) cols[i].save(row, row.getCell(i), cx);
        if (row.isNew()) parent.add(SlotPath.isValidName(row.getName()) ? row.getName() : SlotPath.escape(row.getName()), row.getTarget(), cx);
      }
    }
    finally
    {
      Sys.setWorkbenchThread(workbench);
    }
    return null;
  }
}
