/*
 * Stand-in for the Niagara host: thrown by the licence database.
 */
package javax.baja.license;

public class LicenseDatabaseException
  extends LicenseException
{
  public LicenseDatabaseException(String msg) { super(msg); }
}
