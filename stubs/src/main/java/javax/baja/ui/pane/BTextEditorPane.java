/*
 * Stand-in for the Niagara host: a scrolling pane around a multi-line text editor.
 */
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.text.BTextEditor;

public class BTextEditorPane
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BTextEditorPane.class);

  @Override
  public Type getType() { return TYPE; }

  /** Rows and columns size the pane only. */
  public BTextEditorPane(int rows, int columns) { put("editor", new BTextEditor()); }

  public BTextEditor getEditor() { return (BTextEditor)get("editor"); }
}
