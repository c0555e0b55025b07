/*
 * Stand-in for the Niagara host: a session with a station (here: the one station this host runs).
 */
package javax.baja.naming;

import javax.baja.nav.BINavNode;

public interface BISession
  extends BINavNode
{
}
