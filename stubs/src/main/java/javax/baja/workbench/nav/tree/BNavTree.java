/*
 * Stand-in for the Niagara host: a tree of nav nodes.
 */
package javax.baja.workbench.nav.tree;

import javax.baja.nav.BINavNode;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;

public class BNavTree
  extends BTree
{
  public static final Type TYPE = Sys.loadType(BNavTree.class);

  @Override
  public Type getType() { return TYPE; }

  public BNavTree(TreeModel model) { super(model); }

  /** Expands the tree down to the node showing the nav node, and selects it. */
  public void expandToNavNode(BINavNode target)
  {
    String ord = target.getNavOrd().toString();
    for (int i = 0; i < getModel().getRootCount(); i++)
      if (expandTo(getModel().getRoot(i), ord)) return;
  }

  private boolean expandTo(TreeNode node, String ord)
  {
    String own = ((NavTreeNode)node).getNavNode().getNavOrd().toString();
    if (own.equals(ord))
    {
      select(node, false);
      return true;
    }
    if (!ord.startsWith(own.endsWith("/") ? own : own + "/")) return false;
    for (int i = 0; i < node.getChildCount(); i++)
    {
      if (expandTo(node.getChild(i), ord))
      {
        node.setExpanded(true);
        return true;
      }
    }
    return false;
  }
}
