/*
 * Stand-in for the Niagara host: a session on a history space: create, read, append and clear
 * histories. Time queries include both ends; a null end is open.
 */
package javax.baja.history;

import javax.baja.collection.BITable;
import javax.baja.sys.BAbsTime;

public interface HistorySpaceConnection
  extends AutoCloseable
{
  /** The history with this id, or null. */
  BIHistory getHistory(BHistoryId id);

  /** Creates a history from its config; throws HistoryException if its id is taken. */
  BIHistory createHistory(BHistoryConfig config);

  /** Adds a record at its timestamp, keeping the records in time order. */
  void append(BIHistory history, BHistoryRecord record);

  BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime start, BAbsTime end);

  BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime start, BAbsTime end, boolean descending);

  /** The timestamp of the first record, BAbsTime.NULL when there is none. */
  BAbsTime getFirstTimestamp(BIHistory history);

  /** The timestamp of the last record, BAbsTime.NULL when there is none. */
  BAbsTime getLastTimestamp(BIHistory history);

  /** A copy of the last record; a null record (isNull()) when there is none. */
  BHistoryRecord getLastRecord(BIHistory history);

  void clearAllRecords(BHistoryId id);

  @Override
  void close();
}
