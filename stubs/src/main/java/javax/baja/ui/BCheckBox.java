/*
 * Stand-in for the Niagara host: a check box.
 */
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCheckBox
  extends BToggleButton
{
  public static final Type TYPE = Sys.loadType(BCheckBox.class);

  @Override
  public Type getType() { return TYPE; }

  public BCheckBox(String text) { this(text, false); }

  public BCheckBox(String text, boolean selected) { super(text, selected); }
}
