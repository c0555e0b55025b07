/*
 * Stand-in for the Niagara host: a pane with a top, bottom, left, right and center widget.
 */
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BEdgePane
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BEdgePane.class);

  @Override
  public Type getType() { return TYPE; }

  public void setTop(BWidget w) { put("top", w); }
  public void setBottom(BWidget w) { put("bottom", w); }
  public void setLeft(BWidget w) { put("left", w); }
  public void setRight(BWidget w) { put("right", w); }
  public void setCenter(BWidget w) { put("center", w); }
}
