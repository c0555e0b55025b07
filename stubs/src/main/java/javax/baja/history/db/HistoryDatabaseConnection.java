/*
 * Stand-in for the Niagara host: a connection to the station's history database.
 */
package javax.baja.history.db;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.HistorySpaceConnection;

public interface HistoryDatabaseConnection
  extends HistorySpaceConnection
{
  BHistoryDatabase getHistoryDatabase();

  /** Replaces the configuration of the history with the config's id. */
  void reconfigureHistory(BHistoryConfig config);
}
