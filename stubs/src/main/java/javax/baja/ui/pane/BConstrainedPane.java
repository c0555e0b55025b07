/*
 * Stand-in for the Niagara host: a pane holding one widget at a constrained size.
 */
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BConstrainedPane
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BConstrainedPane.class);

  @Override
  public Type getType() { return TYPE; }

  public BConstrainedPane(BWidget content) { setContent(content); }

  public void setContent(BWidget content) { put("content", content); }
}
