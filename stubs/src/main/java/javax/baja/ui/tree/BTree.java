/*
 * Stand-in for the Niagara host: a tree showing a model's nodes, with a selection and a controller.
 */
package javax.baja.ui.tree;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BTree
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BTree.class);

  @Override
  public Type getType() { return TYPE; }

  private TreeModel model;
  private TreeController controller;
  private final List<TreeNode> selection = new ArrayList<>();

  public BTree() { this(null); }

  public BTree(TreeModel model)
  {
    this.model = model;
    setController(new TreeController());
  }

  public TreeModel getModel() { return model; }

  public TreeController getController() { return controller; }

  public void setController(TreeController controller)
  {
    controller.tree = this;
    this.controller = controller;
  }

  public boolean isSelected(TreeNode node) { return selection.contains(node); }

  public TreeNode[] getSelectedNodes() { return selection.toArray(new TreeNode[0]); }

  /** Selects the node, added to the selection or in place of it. */
  public void select(TreeNode node, boolean add)
  {
    if (!add) selection.clear();
    if (!selection.contains(node)) selection.add(node);
  }
}
