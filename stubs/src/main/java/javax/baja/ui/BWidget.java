/*
 * Stand-in for the Niagara host: a widget, a component whose child widgets are its property values.
 * Nothing is drawn: layout and paint members keep only the sizes callers read back.
 */
package javax.baja.ui;

import javax.baja.gx.BBrush;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWidget
  extends BComponent
{
  public static final Type TYPE = Sys.loadType(BWidget.class);

  @Override
  public Type getType() { return TYPE; }

  private boolean enabled = true;
  private boolean visible = true;
  private boolean designTime;
  private double preferredWidth, preferredHeight;

  public BWidget getParentWidget()
  {
    BComplex p = getParent();
    return p instanceof BWidget ? (BWidget)p : null;
  }

  public BWidget[] getChildWidgets() { return getChildren(BWidget.class); }

  /** Puts a widget in the named child slot in place of the one there (null empties it). */
  protected void put(String name, BWidget widget)
  {
    if (get(name) != null) remove(name);
    if (widget != null) add(name, widget);
  }

  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible = visible; }

  /** True while the widget is edited in the Px editor (the host marks the root of the edited tree). */
  public boolean isDesignTime()
  {
    BWidget p = getParentWidget();
    return designTime || (p != null && p.isDesignTime());
  }

  /** Host side: marks a widget tree as edited in the Px editor. */
  public void setDesignTime(boolean designTime) { this.designTime = designTime; }

  /** Framework hook: codes a widget does not handle answer null. */
  public Object fw(int code, Object a1, Object a2, Object a3, Object a4) { return null; }

////////////////////////////////////////////////////////////////
// Layout and paint: nothing is drawn, so these keep no state
////////////////////////////////////////////////////////////////

  public void relayout() {}
  public void relayoutSync() {}
  public void repaint() {}
  public void computePreferredSize() {}
  public void setLayout(BLayout layout) {}
  public void setForeground(BBrush brush) {}
  public void setBackground(BBrush brush) {}

  /**
   * Here the preferred size is also what getWidth answers; in Niagara a widget's width is the one
   * its parent's layout gives it.
   */
  public void setPreferredSize(double width, double height)
  {
    preferredWidth = width;
    preferredHeight = height;
  }

  public double getPreferredWidth() { return preferredWidth; }
  public double getPreferredHeight() { return preferredHeight; }

  /** Nothing is laid out: a widget is as wide as its preferred size. */
  public double getWidth() { return preferredWidth; }
}
