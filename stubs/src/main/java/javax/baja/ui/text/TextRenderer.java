/*
 * Stand-in for the Niagara host: the colours a text editor's text is drawn in.
 */
package javax.baja.ui.text;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;

public class TextRenderer
{
  public BBrush getBackground() { return BColor.white.toBrush(); }

  public BBrush getForeground(Segment segment) { return BColor.black.toBrush(); }
}
