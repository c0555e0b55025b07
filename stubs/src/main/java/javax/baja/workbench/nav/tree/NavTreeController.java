/*
 * Stand-in for the Niagara host: the controller of a nav tree; clicking a node expands it, as in any tree.
 */
package javax.baja.workbench.nav.tree;

import javax.baja.ui.tree.TreeController;

public class NavTreeController
  extends TreeController
{
}
