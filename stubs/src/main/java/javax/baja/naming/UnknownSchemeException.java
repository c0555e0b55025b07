/*
 * Stand-in for the Niagara host: thrown when an ord cannot be resolved.
 */
package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

public class UnknownSchemeException
  extends BajaRuntimeException
{
  public UnknownSchemeException() { super(); }
  public UnknownSchemeException(String msg) { super(msg); }
  public UnknownSchemeException(String msg, Throwable cause) { super(msg, cause); }
}
