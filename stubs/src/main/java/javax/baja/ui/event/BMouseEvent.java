/*
 * Stand-in for the Niagara host: a mouse click on a widget (how many clicks, and whether Ctrl was down).
 */
package javax.baja.ui.event;

import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMouseEvent
  extends BValue
{
  public static final Type TYPE = Sys.loadType(BMouseEvent.class);

  @Override
  public Type getType() { return TYPE; }

  private final int clickCount;
  private final boolean controlDown;

  public BMouseEvent(int clickCount, boolean controlDown)
  {
    this.clickCount = clickCount;
    this.controlDown = controlDown;
  }

  public int getClickCount() { return clickCount; }

  public boolean isControlDown() { return controlDown; }

  @Override
  public BValue newCopy(boolean exact) { return this; }
}
