/*
 * Stand-in for the Niagara host: a manager column showing a row's nav name.
 */
package javax.baja.driver.ui.history;

import javax.baja.nav.BINavNode;
import javax.baja.workbench.mgr.MgrColumn;

public class NavNameColumn
  extends MgrColumn
{
  public NavNameColumn(String displayName) { super(displayName, 0); }

  @Override
  public Object get(Object row) { return row instanceof BINavNode ? ((BINavNode)row).getNavName() : String.valueOf(row); }
}
