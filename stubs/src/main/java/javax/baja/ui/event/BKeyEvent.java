/*
 * Stand-in for the Niagara host: a key pressed in a widget, by its java.awt.event.KeyEvent code.
 */
package javax.baja.ui.event;

import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BKeyEvent
  extends BValue
{
  public static final Type TYPE = Sys.loadType(BKeyEvent.class);

  @Override
  public Type getType() { return TYPE; }

  private final int keyCode;

  public BKeyEvent(int keyCode) { this.keyCode = keyCode; }

  public int getKeyCode() { return keyCode; }

  @Override
  public BValue newCopy(boolean exact) { return this; }
}
