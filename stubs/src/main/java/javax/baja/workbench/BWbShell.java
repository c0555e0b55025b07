/*
 * Stand-in for the Niagara host: the Workbench window, showing one view at a time. The host sets the
 * view and the ord it shows (the active ord).
 */
package javax.baja.workbench;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

public class BWbShell
  extends BWidget
{
  public static final Type TYPE = Sys.loadType(BWbShell.class);

  @Override
  public Type getType() { return TYPE; }

  private BOrd activeOrd = BOrd.NULL;

  /** The shell a widget is shown in (through a dialog's owner), or null. */
  public static BWbShell getWbShell(BWidget widget)
  {
    for (BComplex c = widget; c != null; c = c instanceof BDialog && c.getParent() == null ? ((BDialog)c).getOwner() : c.getParent())
      if (c instanceof BWbShell) return (BWbShell)c;
    return null;
  }

  public BOrd getActiveOrd() { return activeOrd; }

  public BWidget getActiveView() { return (BWidget)get("view"); }

  /** Host side: shows a view of the object at the ord, stopping the view shown before. */
  public void setActiveView(BWidget view, BOrd ord)
  {
    put("view", view);
    activeOrd = ord;
  }
}
