/*
 * Stand-in for the Niagara host: a button that invokes its command when clicked; it is enabled while
 * it and its command are.
 */
package javax.baja.ui;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public abstract class BAbstractButton
  extends BWidget
{
  /** Fired when the button is clicked. */
  public static final Topic actionPerformed = newTopic(0, null);

  public static final Type TYPE = Sys.loadType(BAbstractButton.class);

  @Override
  public Type getType() { return TYPE; }

  private Command command;
  private String text = "";
  private BImage image = BImage.NULL;

  public Command getCommand() { return command; }

  /** Uses the command (its label and icon when asked to). */
  public void setCommand(Command command, boolean useLabel, boolean useIcon)
  {
    this.command = command;
    if (useLabel && command.getLabel() != null) text = command.getLabel();
    if (useIcon && command.getIcon() != null) image = command.getIcon();
  }

  public String getText() { return text; }
  public void setText(String text) { this.text = text; }

  public BImage getImage() { return image; }
  public void setImage(BImage image) { this.image = image; }

  @Override
  public boolean isEnabled() { return super.isEnabled() && (command == null || command.isEnabled()); }

  /** A user's click: fires actionPerformed and invokes the command. */
  public CommandArtifact click()
  {
    fire(actionPerformed, null, null);
    return command == null ? null : command.invoke();
  }
}
