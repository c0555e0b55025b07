/*
 * Stand-in for the Niagara host: a pane placing its child widgets by their layouts.
 */
package javax.baja.ui.pane;

import javax.baja.gx.BSize;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BCanvasPane
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BCanvasPane.class);

  @Override
  public Type getType() { return TYPE; }

  /** The size of the canvas (nothing is drawn). */
  public void setViewSize(BSize size) {}
}
