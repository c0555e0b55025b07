/*
 * Stand-in for the Niagara host: a history of a history space, resolvable as "history:/device/name".
 */
package javax.baja.history;

import javax.baja.nav.BINavNode;
import javax.baja.util.BTypeSpec;

public interface BIHistory
  extends BINavNode
{
  BHistoryId getId();

  /** A copy of the history's configuration; change it through reconfigureHistory. */
  BHistoryConfig getConfig();

  BTypeSpec getRecordType();
}
