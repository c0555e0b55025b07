/*
 * Stand-in for the Niagara host: a row of a manager's edit: the component made or edited, its name and
 * one cell per column of the manager's model.
 */
package javax.baja.workbench.mgr;

import java.util.Arrays;

import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;

public class MgrEditRow
{
  private final MgrColumn[] columns;
  private final BComponent target;
  private final boolean isNew;
  private final BValue[] cells;
  private String name;

  MgrEditRow(MgrColumn[] columns, BComponent target, String name, boolean isNew) throws Exception
  {
    this.columns = columns;
    this.target = target;
    this.name = name;
    this.isNew = isNew;
    cells = new BValue[columns.length];
    for (int i = 0; i < columns.length; i++) cells[i] = columns[i].load(this);
  }

  public BComponent getTarget() { return target; }

  public boolean isNew() { return isNew; }

  public String getName() { return name; }

  void setName(String name) { this.name = name; }

  /** The name a new component gets (the Name cell shows it). */
  public void setDefaultName(String name)
  {
    this.name = name;
    for (int i = 0; i < columns.length; i++) if (columns[i] instanceof MgrColumn.Name) cells[i] = BString.make(name);
  }

  public BValue getCell(int column) { return cells[column]; }

  public void setCell(int column, BValue value) { cells[column] = value; }

  public void setCell(MgrColumn column, BValue value) { setCell(Arrays.asList(columns).indexOf(column), value); }

  MgrColumn[] getColumns() { return columns; }
}
