/*
 * Stand-in for the Niagara host: a node of a tree model, expanded or not.
 */
package javax.baja.ui.tree;

import javax.baja.gx.BImage;

public class TreeNode
{
  private final TreeModel model;
  private boolean expanded;

  public TreeNode(TreeModel model) { this.model = model; }

  public TreeModel getModel() { return model; }

  /** The object the node shows (none for a plain node). */
  public Object getSubject() { return null; }

  public String getText() { return String.valueOf(getSubject()); }

  public BImage getIcon() { return BImage.NULL; }

  public int getChildCount() { return 0; }

  public TreeNode getChild(int index) { throw new IndexOutOfBoundsException("No child " + index); }

  public boolean isExpanded() { return expanded; }

  public void setExpanded(boolean expanded) { this.expanded = expanded; }
}
