/*
 * Stand-in for the Niagara host: turns clicks on a table's rows into selection (Ctrl adds to it) and
 * double-clicks.
 */
package javax.baja.ui.table;

import javax.baja.ui.event.BMouseEvent;

public class TableController
{
  BTable table;

  public BTable getTable() { return table; }

  /** A click on a row. */
  public void mousePressed(BMouseEvent event, int row)
  {
    if (event.getClickCount() > 1) cellDoubleClicked(event, row, 0);
    else checkSelection(event, row);
  }

  protected void checkSelection(BMouseEvent event, int row)
  {
    if (!event.isControlDown() || !table.isMultipleSelection()) table.getSelection().deselectAll();
    table.getSelection().select(row);
  }

  /** A plain table does nothing on a double-click. */
  protected void cellDoubleClicked(BMouseEvent event, int row, int column) {}
}
