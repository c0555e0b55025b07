/*
 * Stand-in for the Niagara host: a table showing a model's rows, with a selection and a controller
 * that turns clicks into selection and double-clicks.
 */
package javax.baja.ui.table;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BTable
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BTable.class);

  @Override
  public Type getType() { return TYPE; }

  private TableModel model;
  private TableController controller;
  private final TableSelection selection = new TableSelection(this);
  private boolean multipleSelection = true;

  public BTable() { setController(new TableController()); }

  public BTable(TableModel model)
  {
    this();
    setModel(model);
  }

  public TableModel getModel() { return model; }
  public void setModel(TableModel model) { this.model = model; }

  public TableController getController() { return controller; }

  public void setController(TableController controller)
  {
    controller.table = this;
    this.controller = controller;
  }

  public TableSelection getSelection() { return selection; }

  public boolean isMultipleSelection() { return multipleSelection; }
  public void setMultipleSelection(boolean multiple) { multipleSelection = multiple; }

  /** The header's look (nothing is drawn). */
  public void setHeaderRenderer(TableHeaderRenderer renderer) {}

  /** Row banding (nothing is drawn). */
  public void setColorRows(boolean color) {}

  /** Called when the selection changes; a plain table needs nothing more. */
  protected void selectionChanged() {}
}
