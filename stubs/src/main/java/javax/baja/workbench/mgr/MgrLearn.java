/*
 * Stand-in for the Niagara host: the discovery side of a manager: a table of discovered objects (the
 * roots, with their children where the depth is expandable) that can be added as components.
 */
package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

import javax.baja.gx.BImage;
import javax.baja.sys.BComponent;
import javax.baja.ui.BWidget;

public class MgrLearn
{
  private final BAbstractManager manager;
  private MgrColumn[] columns;
  private BMgrTable table;
  private volatile List<Object> rows = new ArrayList<>();
  private final List<Integer> depths = new ArrayList<>();
  private Object[] roots = new Object[0];

  public MgrLearn(BAbstractManager manager) { this.manager = manager; }

  public BAbstractManager getManager() { return manager; }

  protected MgrColumn[] makeColumns() { return new MgrColumn[] { new MgrColumn("Name", 0) }; }

  public BMgrTable getTable()
  {
    if (table == null)
    {
      columns = makeColumns();
      table = new BMgrTable(manager, columns, () -> rows, depths);
    }
    return table;
  }

  public Object[] getRoots() { return roots.clone(); }

  /** Shows the discovered roots (and their children where expandable) in the learn table. */
  public void updateRoots(Object[] roots)
  {
    this.roots = roots == null ? new Object[0] : roots.clone();
    List<Object> out = new ArrayList<>();
    depths.clear();
    for (Object r : this.roots) addRow(out, r, 0);
    rows = out;
    getTable().getSelection().deselectAll();
  }

  private void addRow(List<Object> out, Object o, int depth)
  {
    out.add(o);
    depths.add(depth);
    if (hasChildren(o) && isDepthExpandable(depth)) for (Object c : getChildren(o)) addRow(out, c, depth + 1);
  }

  public BImage getIcon(Object discovery) { return BImage.NULL; }

  public boolean isDepthExpandable(int depth) { return false; }

  public boolean isGroup(Object discovery) { return false; }

  public boolean hasChildren(Object discovery) { return false; }

  public Object[] getChildren(Object discovery) { return new Object[0]; }

  public boolean isMatchable(Object discovery, BComponent component) { return false; }

  public MgrTypeInfo[] toTypes(Object discovery) { return new MgrTypeInfo[0]; }

  /** Fills an edit row from a discovered object; the base learns nothing from it. */
  public void toRow(Object discovery, MgrEditRow row) throws Exception {}

  /** The bar showing a discovery job's progress; a manager without a discovery job has none. */
  protected BWidget makeJobBar() { return null; }
}
