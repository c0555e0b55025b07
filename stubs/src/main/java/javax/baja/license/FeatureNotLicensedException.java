/*
 * Stand-in for the Niagara host: thrown by the licence database.
 */
package javax.baja.license;

public class FeatureNotLicensedException
  extends LicenseException
{
  public FeatureNotLicensedException(String msg) { super(msg); }
}
