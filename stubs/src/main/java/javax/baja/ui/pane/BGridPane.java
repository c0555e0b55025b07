/*
 * Stand-in for the Niagara host: a pane laying its child widgets out in a grid of columns.
 */
package javax.baja.ui.pane;

import javax.baja.gx.BBrush;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;

public class BGridPane
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BGridPane.class);

  @Override
  public Type getType() { return TYPE; }

  public BGridPane() {}

  /** The column count is layout, kept by nothing here. */
  public BGridPane(int columnCount) {}

  public void removeAll() { for (BWidget w : getChildWidgets()) remove(w); }

  // Grid layout (nothing is drawn): these keep no state.
  public void setColumnCount(int count) {}
  public void setColumnGap(double gap) {}
  public void setRowGap(double gap) {}
  public void setStretchColumn(int column) {}
  public void setHalign(BHalign halign) {}
  public void setValign(BValign valign) {}
  public void setRowAlign(BValign valign) {}
  public void setColorRows(boolean color) {}
  public void setBandBrush(BBrush brush) {}
}
