/*
 * Stand-in for the Niagara host: a radio button (exclusive through its commands' group).
 */
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRadioButton
  extends BToggleButton
{
  public static final Type TYPE = Sys.loadType(BRadioButton.class);

  @Override
  public Type getType() { return TYPE; }

  public BRadioButton(String text) { super(text, false); }

  /** Clicking a selected radio button leaves it selected. */
  @Override
  public CommandArtifact click()
  {
    if (getSelected()) setSelected(false);
    return super.click();
  }
}
