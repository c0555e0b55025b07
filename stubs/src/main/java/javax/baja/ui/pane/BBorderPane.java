/*
 * Stand-in for the Niagara host: a pane holding one widget inside padding and a border, optionally titled.
 */
package javax.baja.ui.pane;

import javax.baja.gx.BInsets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.BBorder;

public class BBorderPane
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BBorderPane.class);

  @Override
  public Type getType() { return TYPE; }

  private String title = "";

  public BBorderPane() {}

  public BBorderPane(BWidget content) { setContent(content); }

  public BBorderPane(BWidget content, String title)
  {
    setContent(content);
    this.title = title;
  }

  public BBorderPane(BWidget content, double top, double right, double bottom, double left) { setContent(content); }

  public String getTitle() { return title; }

  public void setContent(BWidget content) { put("content", content); }

  // Padding and border (nothing is drawn): these keep no state.
  public void setPadding(BInsets padding) {}
  public void setBorder(BBorder border) {}
}
