/*
 * Stand-in for the Niagara host: an error raised by the history database.
 */
package javax.baja.history;

import javax.baja.sys.BajaRuntimeException;

public class HistoryException
  extends BajaRuntimeException
{
  public HistoryException() { super(); }
  public HistoryException(String msg) { super(msg); }
  public HistoryException(Throwable cause) { super(cause); }
  public HistoryException(String msg, Throwable cause) { super(msg, cause); }
}
