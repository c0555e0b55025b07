/*
 * Stand-in for the Niagara host: the selected rows of a table.
 */
package javax.baja.ui.table;

import java.util.TreeSet;

public class TableSelection
{
  private final BTable table;
  private final TreeSet<Integer> rows = new TreeSet<>();

  TableSelection(BTable table) { this.table = table; }

  public boolean isSelected(int row) { return rows.contains(row); }

  public int[] getRows() { return rows.stream().mapToInt(Integer::intValue).toArray(); }

  public void select(int row)
  {
    rows.add(row);
    table.selectionChanged();
  }

  public void deselectAll()
  {
    rows.clear();
    table.selectionChanged();
  }
}
