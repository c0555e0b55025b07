/*
 * Stand-in for the Niagara host: thrown when an ord cannot be resolved.
 */
package javax.baja.naming;

public class NullOrdException
  extends UnresolvedException
{
  public NullOrdException() { super(); }
  public NullOrdException(String msg) { super(msg); }
  public NullOrdException(String msg, Throwable cause) { super(msg, cause); }
}
