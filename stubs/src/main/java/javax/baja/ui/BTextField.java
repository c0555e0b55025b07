/*
 * Stand-in for the Niagara host: a single-line text editor. Enter fires actionPerformed with the key event.
 */
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.text.BTextEditor;

public class BTextField
  extends BTextEditor
{
  public static final Topic actionPerformed = newTopic(0, null);
  public static final Topic inputMethodEvent = newTopic(0, null);

  public static final Type TYPE = Sys.loadType(BTextField.class);

  @Override
  public Type getType() { return TYPE; }

  public BTextField() { this("", 20); }

  public BTextField(String text, int columns) { this(text, columns, true); }

  public BTextField(String text, int columns, boolean editable)
  {
    setText(text);
    setEditable(editable);
  }

  /** A user's Enter key: fires actionPerformed with the key event. */
  public void enter() { fire(actionPerformed, new BKeyEvent(java.awt.event.KeyEvent.VK_ENTER), null); }
}
