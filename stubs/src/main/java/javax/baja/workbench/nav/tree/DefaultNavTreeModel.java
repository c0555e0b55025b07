/*
 * Stand-in for the Niagara host: a nav tree model with one root nav node, shown expanded.
 */
package javax.baja.workbench.nav.tree;

import javax.baja.nav.BINavNode;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;

public class DefaultNavTreeModel
  extends TreeModel
{
  private final NavTreeNode root;

  public DefaultNavTreeModel(BINavNode rootNavNode)
  {
    root = new NavTreeNode(this, rootNavNode);
    root.setExpanded(true);
  }

  @Override
  public int getRootCount() { return 1; }

  @Override
  public TreeNode getRoot(int index) { return root; }
}
