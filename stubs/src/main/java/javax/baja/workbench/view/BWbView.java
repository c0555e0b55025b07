/*
 * Stand-in for the Niagara host: a view of an object in the Workbench shell.
 */
package javax.baja.workbench.view;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.BWbShell;

public abstract class BWbView
  extends BWbEditor
{
  public static final Type TYPE = Sys.loadType(BWbView.class);

  @Override
  public Type getType() { return TYPE; }

  private int busy;

  public BWbShell getWbShell() { return BWbShell.getWbShell(this); }

  /** Marks the view busy (with work running for it) until the matching exitBusy. */
  public synchronized void enterBusy() { busy++; }

  public synchronized void exitBusy() { busy = Math.max(0, busy - 1); }

  public synchronized boolean isBusy() { return busy > 0; }
}
