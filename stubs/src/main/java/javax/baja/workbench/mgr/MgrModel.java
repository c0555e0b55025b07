/*
 * Stand-in for the Niagara host: what a manager shows of its target: the child components of the
 * included types, in columns.
 */
package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

public class MgrModel
{
  private final BAbstractManager manager;
  private MgrColumn[] columns;
  private BMgrTable table;
  private BComponent target;
  private volatile List<BComponent> rows = new ArrayList<>();

  public MgrModel(BAbstractManager manager) { this.manager = manager; }

  public BAbstractManager getManager() { return manager; }

  protected MgrColumn[] makeColumns() { return new MgrColumn[] { new MgrColumn.Name(), new MgrColumn.Type() }; }

  public MgrColumn[] getColumns()
  {
    if (columns == null) columns = makeColumns();
    return columns;
  }

  public Type[] getIncludeTypes() { return new Type[] { BComponent.TYPE }; }

  public MgrTypeInfo[] getNewTypes() { return new MgrTypeInfo[0]; }

  /** How deep below the target the manager watches for changes (the stand-in watches the target). */
  public int getSubscribeDepth() { return 1; }

  protected String makeTableTitle() { return target == null ? "" : target.getDisplayName(null); }

  public String getTableTitle() { return makeTableTitle(); }

  public BMgrTable getTable()
  {
    if (table == null) table = new BMgrTable(manager, getColumns(), this::getRows, null);
    return table;
  }

  public BComponent getTarget() { return target; }

  public void load(BComponent target)
  {
    this.target = target;
    reload();
  }

  /** Lists the target's child components of the included types again. */
  public void reload()
  {
    List<BComponent> out = new ArrayList<>();
    if (target != null)
      for (BComponent c : target.getChildComponents())
        for (Type t : getIncludeTypes()) if (c.getType().is(t)) { out.add(c); break; }
    rows = out;
  }

  public List<BComponent> getRows() { return rows; }
}
