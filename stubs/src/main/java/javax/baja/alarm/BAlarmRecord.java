/*
 * Stand-in for the Niagara host.
 */
package javax.baja.alarm;

public class BAlarmRecord extends javax.baja.sys.BStruct
{
  public static final javax.baja.sys.Type TYPE = javax.baja.sys.Sys.loadType(BAlarmRecord.class);

  @Override
  public javax.baja.sys.Type getType() { return TYPE; }
}
