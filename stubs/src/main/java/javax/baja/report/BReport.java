/*
 * Stand-in for the Niagara host.
 */
package javax.baja.report;

public class BReport extends javax.baja.sys.BStruct
{
  public static final javax.baja.sys.Type TYPE = javax.baja.sys.Sys.loadType(BReport.class);

  @Override
  public javax.baja.sys.Type getType() { return TYPE; }
}
