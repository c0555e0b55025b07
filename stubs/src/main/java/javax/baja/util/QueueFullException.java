/*
 * Stand-in for the Niagara host: thrown when a bounded queue is full.
 */
package javax.baja.util;

import javax.baja.sys.BajaRuntimeException;

public class QueueFullException
  extends BajaRuntimeException
{
  public QueueFullException(String msg) { super(msg); }
}
