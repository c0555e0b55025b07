/*
 * Stand-in for the Niagara host: the root of licence failures.
 */
package javax.baja.license;

import javax.baja.sys.BajaRuntimeException;

public class LicenseException
  extends BajaRuntimeException
{
  public LicenseException(String msg) { super(msg); }
}
