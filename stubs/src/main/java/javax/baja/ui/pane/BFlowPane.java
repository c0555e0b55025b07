/*
 * Stand-in for the Niagara host: a pane laying its child widgets out in a row that wraps.
 */
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BFlowPane
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BFlowPane.class);

  @Override
  public Type getType() { return TYPE; }

}
