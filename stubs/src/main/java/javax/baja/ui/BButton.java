/*
 * Stand-in for the Niagara host: a push button.
 */
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BButtonStyle;

public class BButton
  extends BAbstractButton
{
  public static final Type TYPE = Sys.loadType(BButton.class);

  @Override
  public Type getType() { return TYPE; }

  public BButton() {}

  public BButton(Command command) { setCommand(command, true, true); }

  public static BAbstractButton make(Command command, boolean useLabel, boolean useIcon)
  {
    BButton b = new BButton();
    b.setCommand(command, useLabel, useIcon);
    return b;
  }

  /** The look of the button only (nothing is drawn). */
  public void setButtonStyle(BButtonStyle style) {}
}
