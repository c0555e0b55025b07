/*
 * Stand-in for the Niagara host: a component that is a station service.
 */
package javax.baja.sys;

public interface BIService
  extends BInterface
{
  Type[] getServiceTypes();

  default void serviceStarted() throws Exception {}

  default void serviceStopped() throws Exception {}

  default boolean isServiceEnabled() { return true; }
}
