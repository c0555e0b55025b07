/*
 * Stand-in for the Niagara host: the rows and columns a table shows.
 */
package javax.baja.ui.table;

public abstract class TableModel
{
  public abstract int getRowCount();

  public abstract int getColumnCount();

  public abstract String getColumnName(int column);

  public abstract Object getValueAt(int row, int column);
}
