/*
 * Stand-in for the Niagara host: a pane scrolling one widget.
 */
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BScrollPane
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BScrollPane.class);

  @Override
  public Type getType() { return TYPE; }

  public BScrollPane(BWidget content) { put("content", content); }
}
