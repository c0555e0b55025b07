/*
 * Stand-in for the Niagara host: a command with a selected state; in a group, selecting it deselects
 * the others.
 */
package javax.baja.ui;

public class ToggleCommand
  extends Command
{
  private boolean selected;
  ToggleCommandGroup group;

  public ToggleCommand(BWidget owner, String label) { super(owner, label); }

  public boolean isSelected() { return selected; }

  public void setSelected(boolean selected)
  {
    this.selected = selected;
    if (selected && group != null) for (ToggleCommand c : group.commands) if (c != this) c.selected = false;
  }
}
