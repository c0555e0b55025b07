/*
 * Stand-in for the Niagara host: the root nodes of a tree.
 */
package javax.baja.ui.tree;

public abstract class TreeModel
{
  public abstract int getRootCount();

  public abstract TreeNode getRoot(int index);
}
