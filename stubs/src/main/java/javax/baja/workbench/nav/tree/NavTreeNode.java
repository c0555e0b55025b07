/*
 * Stand-in for the Niagara host: a tree node showing a nav node; its children are the nav node's
 * children, as they are now.
 */
package javax.baja.workbench.nav.tree;

import java.util.ArrayList;
import java.util.List;

import javax.baja.nav.BINavNode;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;

public class NavTreeNode
  extends TreeNode
{
  private final BINavNode navNode;
  private List<NavTreeNode> children;

  public NavTreeNode(TreeModel model, BINavNode navNode)
  {
    super(model);
    this.navNode = navNode;
  }

  public BINavNode getNavNode() { return navNode; }

  @Override
  public Object getSubject() { return navNode; }

  @Override
  public String getText() { return navNode.getNavDisplayName(null); }

  @Override
  public int getChildCount() { return children().size(); }

  @Override
  public TreeNode getChild(int index) { return children().get(index); }

  /** The nodes of the nav node's current children (a child's node is kept while it stays). */
  private List<NavTreeNode> children()
  {
    List<NavTreeNode> old = children == null ? List.of() : children;
    List<NavTreeNode> now = new ArrayList<>();
    BINavNode[] kids = navNode.getNavChildren();
    for (BINavNode k : kids == null ? new BINavNode[0] : kids)
    {
      NavTreeNode node = old.stream().filter(o -> o.navNode == k).findFirst().orElse(null);
      now.add(node != null ? node : new NavTreeNode(getModel(), k));
    }
    children = now;
    return now;
  }
}
