/*
 * Stand-in for the Niagara host: an empty widget that holds a place in a pane.
 */
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNullWidget
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BNullWidget.class);

  @Override
  public Type getType() { return TYPE; }
}
