/*
 * Stand-in for the Niagara host.
 */
package javax.baja.alarm;

public interface BIAlarmSource extends javax.baja.sys.BInterface
{
}
