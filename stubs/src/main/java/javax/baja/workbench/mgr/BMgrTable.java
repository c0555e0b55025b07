/*
 * Stand-in for the Niagara host: a manager's table of rows (components, or discovered objects in the
 * learn table, indented by depth) in its seen columns. Selecting rows updates the manager's
 * commands; a double-click goes to its controller.
 */
package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;

public class BMgrTable
  extends BTable
{
  public static final Type TYPE = Sys.loadType(BMgrTable.class);

  @Override
  public Type getType() { return TYPE; }

  private final BAbstractManager manager;
  private final Supplier<List<?>> rows;

  @SuppressWarnings({ "unchecked", "rawtypes" })
  BMgrTable(BAbstractManager manager, MgrColumn[] all, Supplier<? extends List<?>> rows, List<Integer> depths)
  {
    this.manager = manager;
    this.rows = (Supplier)rows;
    List<MgrColumn> seen = new ArrayList<>();
    for (MgrColumn c : all) if (!c.isUnseen()) seen.add(c);
    setModel(new TableModel()
    {
      @Override
      public int getRowCount() { return BMgrTable.this.rows.get().size(); }

      @Override
      public int getColumnCount() { return seen.size(); }

      @Override
      public String getColumnName(int column) { return seen.get(column).getDisplayName(); }

      @Override
      public Object getValueAt(int row, int column)
      {
        Object v = seen.get(column).get(BMgrTable.this.rows.get().get(row));
        String text = v == null ? "" : v instanceof BObject ? ((BObject)v).toString(null) : String.valueOf(v);
        return column == 0 && depths != null && row < depths.size() ? "  ".repeat(depths.get(row)) + text : text;
      }
    });
    setController(new TableController()
    {
      @Override
      protected void cellDoubleClicked(BMouseEvent event, int row, int column) { manager.getController().cellDoubleClicked(BMgrTable.this, event, row, column); }
    });
  }

  /** The title above the table: the model's, for the table of the target's components. */
  public String getTitle() { return this == manager.getModel().getTable() ? manager.getModel().getTableTitle() : "Discovered"; }

  public Object getObjectAt(int row) { return rows.get().get(row); }

  public BComponent getComponentAt(int row)
  {
    Object o = getObjectAt(row);
    return o instanceof BComponent ? (BComponent)o : null;
  }

  public Object[] getSelectedObjects()
  {
    List<Object> out = new ArrayList<>();
    for (int r : getSelection().getRows()) if (r < rows.get().size()) out.add(getObjectAt(r));
    return out.toArray();
  }

  /** A change under the manager's target: the rows are listed again. */
  public void handleComponentEvent(BComponentEvent event)
  {
    if (this == manager.getModel().getTable()) manager.getModel().reload();
  }

  @Override
  protected void selectionChanged()
  {
    if (manager != null) manager.getController().updateCommands();
  }
}
