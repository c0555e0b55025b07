/*
 * Stand-in for the Niagara host: a pane split between two widgets.
 */
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BSplitPane
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BSplitPane.class);

  @Override
  public Type getType() { return TYPE; }

  public void setWidget1(BWidget w) { put("widget1", w); }
  public void setWidget2(BWidget w) { put("widget2", w); }

  // Where the divider sits (nothing is drawn): these keep no state.
  public void setDividerPosition(double percent) {}
  public void setDividerWidth(double width) {}
}
