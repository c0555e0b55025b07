/*
 * Stand-in for the Niagara host: a scrolling pane around a tree.
 */
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.tree.BTree;

public class BTreePane
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BTreePane.class);

  @Override
  public Type getType() { return TYPE; }

  public BTreePane(BTree tree) { put("tree", tree); }
}
