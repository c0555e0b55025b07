/*
 * Stand-in for the Niagara host: a widget whose size and painting a Support supplies.
 */
package javax.baja.ui.util;

import javax.baja.gx.BSize;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BAuxWidget
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BAuxWidget.class);

  @Override
  public Type getType() { return TYPE; }

  public abstract static class Support
  {
    public abstract BSize getPreferredSize();

    public abstract void paint(Graphics g, double width, double height);
  }

  private final Support support;

  public BAuxWidget(Support support) { this.support = support; }

  public Support getSupport() { return support; }
}
