/*
 * Stand-in for the Niagara host.
 */
package javax.baja.agent;

public class BPxView extends javax.baja.sys.BComponent
{
  public static final javax.baja.sys.Type TYPE = javax.baja.sys.Sys.loadType(BPxView.class);

  @Override
  public javax.baja.sys.Type getType() { return TYPE; }
}
