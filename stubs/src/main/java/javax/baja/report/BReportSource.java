/*
 * Stand-in for the Niagara host.
 */
package javax.baja.report;

public class BReportSource extends javax.baja.sys.BComponent
{
  public static final javax.baja.sys.Type TYPE = javax.baja.sys.Sys.loadType(BReportSource.class);

  @Override
  public javax.baja.sys.Type getType() { return TYPE; }
}
