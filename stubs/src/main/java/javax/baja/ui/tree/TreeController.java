/*
 * Stand-in for the Niagara host: turns clicks on a tree's nodes into selection (Ctrl adds to it), the
 * select action and double-clicks.
 */
package javax.baja.ui.tree;

import javax.baja.ui.event.BMouseEvent;

public class TreeController
{
  BTree tree;

  public BTree getTree() { return tree; }

  /** A click on a node. */
  public void mousePressed(BMouseEvent event, TreeNode node)
  {
    if (event.getClickCount() > 1)
    {
      nodeDoubleClicked(event, node);
      return;
    }
    tree.select(node, event.isControlDown());
    doSelectAction(node, 0, 0);
  }

  /** Selecting a node with children expands or collapses it. */
  protected void doSelectAction(TreeNode node, double x, double y)
  {
    if (node.getChildCount() > 0) node.setExpanded(!node.isExpanded());
  }

  /** A plain tree does nothing more on a double-click than on a click. */
  public void nodeDoubleClicked(BMouseEvent event, TreeNode node) {}
}
