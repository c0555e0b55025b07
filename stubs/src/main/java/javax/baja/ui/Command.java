/*
 * Stand-in for the Niagara host: a user command (button, menu item) owned by a widget. invoke() runs
 * doInvoke(); a failure is shown to the user in an error dialog.
 */
package javax.baja.ui;

import javax.baja.gx.BImage;

public class Command
{
  private final BWidget owner;
  private final String label;
  private final BImage icon;
  private final String description;
  private boolean enabled = true;

  public Command(BWidget owner, String label) { this(owner, label, null, null, null); }

  /** The accelerator (a key stroke) is kept by nothing here: no keys are typed. */
  public Command(BWidget owner, String label, BImage icon, Object accelerator, String description)
  {
    this.owner = owner;
    this.label = label;
    this.icon = icon;
    this.description = description;
  }

  public BWidget getOwner() { return owner; }
  public String getLabel() { return label; }
  public BImage getIcon() { return icon; }
  public String getDescription() { return description; }

  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  public CommandArtifact invoke()
  {
    try { return doInvoke(new CommandEvent(this)); }
    catch (Exception e)
    {
      BDialog.error(owner, e);
      return null;
    }
  }

  public CommandArtifact doInvoke(CommandEvent event) throws Exception { return doInvoke(); }

  /** The command's action; a command made without one does nothing. */
  public CommandArtifact doInvoke() throws Exception { return null; }

  @Override
  public String toString() { return label; }
}
