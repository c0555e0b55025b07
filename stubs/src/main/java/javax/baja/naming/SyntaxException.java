/*
 * Stand-in for the Niagara host: thrown when an ord cannot be resolved.
 */
package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

public class SyntaxException
  extends BajaRuntimeException
{
  public SyntaxException() { super(); }
  public SyntaxException(String msg) { super(msg); }
  public SyntaxException(String msg, Throwable cause) { super(msg, cause); }
}
