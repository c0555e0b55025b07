/*
 * Stand-in for the Niagara host: the pending result of queued work.
 */
package javax.baja.util;

public interface IFuture
{
  boolean isComplete();

  /** Waits up to timeout millis for the work; answers its result (null if not done). */
  Object waitFor(long timeout) throws Exception;
}
