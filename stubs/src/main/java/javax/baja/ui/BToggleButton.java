/*
 * Stand-in for the Niagara host: a button with a selected state, which is its toggle command's state
 * when it has one. A click toggles the state, then invokes the command.
 */
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BToggleButton
  extends BAbstractButton
{
  public static final Type TYPE = Sys.loadType(BToggleButton.class);

  @Override
  public Type getType() { return TYPE; }

  private boolean selected;

  public BToggleButton() {}

  public BToggleButton(String text, boolean selected)
  {
    setText(text);
    this.selected = selected;
  }

  public boolean getSelected() { return getCommand() instanceof ToggleCommand ? ((ToggleCommand)getCommand()).isSelected() : selected; }

  public boolean isSelected() { return getSelected(); }

  public void setSelected(boolean selected)
  {
    this.selected = selected;
    if (getCommand() instanceof ToggleCommand) ((ToggleCommand)getCommand()).setSelected(selected);
  }

  @Override
  public void setCommand(Command command, boolean useLabel, boolean useIcon)
  {
    boolean s = getSelected();
    super.setCommand(command, useLabel, useIcon);
    setSelected(s);
  }

  @Override
  public CommandArtifact click()
  {
    setSelected(!getSelected());
    return super.click();
  }
}
