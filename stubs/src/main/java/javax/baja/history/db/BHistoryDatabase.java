/*
 * Stand-in for the Niagara host: the station's history database, held in memory for one station run.
 * Histories are kept by id; devices are the device names in use. Safe to use from any thread.
 */
package javax.baja.history.db;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryException;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryDatabase
  extends BHistorySpace
{
  public static final Type TYPE = Sys.loadType(BHistoryDatabase.class);

  @Override
  public Type getType() { return TYPE; }

  /**
   * Histories and their records live only in this map, so they are lost when the station stops,
   * unlike the Niagara history database, which keeps them on disk.
   */
  private final ConcurrentSkipListMap<String, BLocalHistory> histories = new ConcurrentSkipListMap<>();

  @Override
  public HistorySpaceConnection getConnection(Context cx) { return new Connection(); }

  public HistoryDatabaseConnection getDbConnection(Context cx) { return new Connection(); }

  /** The history with this id, or null. */
  public BIHistory getHistory(BHistoryId id) { return id == null ? null : histories.get(id.encodeToString()); }

  /** A copy of the configuration of the history with this id, or null. */
  public BHistoryConfig getConfig(BHistoryId id)
  {
    BIHistory h = getHistory(id);
    return h == null ? null : h.getConfig();
  }

  /** All histories, by id. */
  public BIHistory[] getHistories() { return histories.values().toArray(new BIHistory[0]); }

  @Override
  public BIHistory[] listHistories(BHistoryDevice device)
  {
    List<BIHistory> out = new ArrayList<>();
    for (BLocalHistory h : histories.values())
      if (h.getId().getDeviceName().equals(device.getDeviceName())) out.add(h);
    return out.toArray(new BIHistory[0]);
  }

  @Override
  public BHistoryDevice[] listDevices()
  {
    Set<String> names = new LinkedHashSet<>();
    for (BLocalHistory h : histories.values()) names.add(h.getId().getDeviceName());
    List<BHistoryDevice> out = new ArrayList<>();
    for (String n : names) out.add(new BHistoryDevice(this, n));
    return out.toArray(new BHistoryDevice[0]);
  }

  /** The device of this name, or null when it has no histories. */
  public BHistoryDevice getDevice(String deviceName)
  {
    for (BLocalHistory h : histories.values())
      if (h.getId().getDeviceName().equals(deviceName)) return new BHistoryDevice(this, deviceName);
    return null;
  }

  private BLocalHistory local(BHistoryId id)
  {
    BLocalHistory h = id == null ? null : histories.get(id.encodeToString());
    if (h == null) throw new HistoryException("No such history: " + id);
    return h;
  }

  private BLocalHistory local(BIHistory history)
  {
    if (history == null) throw new HistoryException("No history");
    return local(history.getId());
  }

  @Override
  public String toString() { return "history:"; }

////////////////////////////////////////////////////////////////
// Connection
////////////////////////////////////////////////////////////////

  private final class Connection
    implements HistoryDatabaseConnection
  {
    @Override
    public BHistoryDatabase getHistoryDatabase() { return BHistoryDatabase.this; }

    @Override
    public BIHistory getHistory(BHistoryId id) { return BHistoryDatabase.this.getHistory(id); }

    @Override
    public BIHistory createHistory(BHistoryConfig config)
    {
      BLocalHistory h = new BLocalHistory(config);
      if (histories.putIfAbsent(h.getId().encodeToString(), h) != null)
        throw new HistoryException("History already exists: " + h.getId());
      return h;
    }

    @Override
    public void reconfigureHistory(BHistoryConfig config)
    {
      if (config == null) throw new HistoryException("No config");
      local(config.getId()).reconfigure(config);
    }

    @Override
    public void append(BIHistory history, BHistoryRecord record) { local(history).append(record); }

    @Override
    public BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime start, BAbsTime end)
    {
      return timeQuery(history, start, end, false);
    }

    @Override
    public BITable<BHistoryRecord> timeQuery(BIHistory history, BAbsTime start, BAbsTime end, boolean descending)
    {
      return local(history).timeQuery(start, end, descending);
    }

    @Override
    public BAbsTime getFirstTimestamp(BIHistory history) { return local(history).firstTimestamp(); }

    @Override
    public BAbsTime getLastTimestamp(BIHistory history) { return local(history).lastTimestamp(); }

    @Override
    public BHistoryRecord getLastRecord(BIHistory history) { return local(history).lastRecord(); }

    @Override
    public void clearAllRecords(BHistoryId id) { local(id).clear(); }

    /** Nothing to release: the in-memory database keeps no state per connection. */
    @Override
    public void close() {}
  }
}
