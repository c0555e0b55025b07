/*
 * Stand-in for the Niagara host: a binding of a widget (its parent) in a Workbench view, to the object
 * its ord names; degradeBehavior says how the widget shows that the ord does not resolve (none,
 * disable, hide).
 */
package javax.baja.workbench.view;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWbViewBinding
  extends BComponent
{
  public static final Property ord = newProperty(0, BOrd.NULL, null);

  public BOrd getOrd() { return (BOrd)get(ord); }
  public void setOrd(BOrd v) { set(ord, v, null); }

  public static final Property degradeBehavior = newProperty(0, "none", null);

  public String getDegradeBehavior() { return getString(degradeBehavior); }
  public void setDegradeBehavior(String v) { setString(degradeBehavior, v, null); }

  public static final Type TYPE = Sys.loadType(BWbViewBinding.class);

  @Override
  public Type getType() { return TYPE; }

  /** A binding starts nothing of its own (its subclasses bind their widget when started). */
  @Override
  public void started() {}
}
