/*
 * Stand-in for the Niagara host: one "scheme:body" step of an ord.
 */
package javax.baja.naming;

public interface OrdQuery
{
  String getScheme();

  String getBody();

  /** local: and station: start a new chain. */
  default boolean isHost() { return "local".equals(getScheme()); }

  default boolean isSession() { return "station".equals(getScheme()); }
}
