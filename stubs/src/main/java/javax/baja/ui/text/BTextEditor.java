/*
 * Stand-in for the Niagara host: an editor of text. Typing replaces the text and fires textModified.
 */
package javax.baja.ui.text;

import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BTextEditor
  extends BWidget
{
  public static final Topic textModified = newTopic(0, null);

  public static final Type TYPE = Sys.loadType(BTextEditor.class);

  @Override
  public Type getType() { return TYPE; }

  private String text = "";
  private boolean editable = true;
  private TextRenderer renderer = new TextRenderer();

  public String getText() { return text; }
  public void setText(String text) { this.text = text == null ? "" : text; }

  public boolean isEditable() { return editable; }
  public void setEditable(boolean editable) { this.editable = editable; }

  public TextRenderer getRenderer() { return renderer; }
  public void setRenderer(TextRenderer renderer) { this.renderer = renderer; }

  /** A user's typing: the new text, reported by textModified. */
  public void type(String text)
  {
    setText(text);
    fire(textModified, null, null);
  }
}
