/*
 * Stand-in for the Niagara host: a label showing text and/or an image.
 */
package javax.baja.ui;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BHalign;

public class BLabel
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BLabel.class);

  @Override
  public Type getType() { return TYPE; }

  private String text;
  private BImage image = BImage.NULL;

  public BLabel() { this(""); }

  public BLabel(String text) { this.text = text; }

  public BLabel(String text, BFont font) { this.text = text; }

  public BLabel(BImage image)
  {
    this.text = "";
    this.image = image;
  }

  public String getText() { return text; }
  public void setText(String text) { this.text = text; }

  public BImage getImage() { return image; }

  // Appearance only (nothing is drawn): these keep no state.
  public void setFont(BFont font) {}
  public void setHalign(BHalign halign) {}
  public void setWordWrapEnabled(boolean wrap) {}
}
