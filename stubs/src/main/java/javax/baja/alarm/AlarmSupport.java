/*
 * Stand-in for the Niagara host.
 */
package javax.baja.alarm;

public class AlarmSupport
{
}
