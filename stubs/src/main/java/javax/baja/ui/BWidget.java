/*
 * Stand-in for the Niagara host.
 */
package javax.baja.ui;

public class BWidget extends javax.baja.sys.BComponent
{
  public static final javax.baja.sys.Type TYPE = javax.baja.sys.Sys.loadType(BWidget.class);

  @Override
  public javax.baja.sys.Type getType() { return TYPE; }
}
