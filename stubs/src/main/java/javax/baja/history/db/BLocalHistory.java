/*
 * Stand-in for the Niagara host: a history of the in-memory database: its configuration and its
 * records in time order, one per timestamp (a record at a timestamp already held replaces it).
 * Stored records are private copies, each in the history's time zone.
 */
package javax.baja.history.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.baja.collection.BITable;
import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryException;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;

final class BLocalHistory
  extends BObject
  implements BIHistory
{
  public static final Type TYPE = Sys.loadType(BLocalHistory.class);

  @Override
  public Type getType() { return TYPE; }

  private final BHistoryId id;
  private volatile BHistoryConfig config;
  private volatile Type recordType;
  private final TreeMap<Long, BHistoryRecord> records = new TreeMap<>();

  BLocalHistory(BHistoryConfig config)
  {
    if (config == null) throw new HistoryException("No config");
    this.id = config.getId();
    if (id == null || id.isNull()) throw new HistoryException("A history needs an id");
    this.recordType = resolveRecordType(config);
    this.config = (BHistoryConfig)config.newCopy(true);
  }

  private static Type resolveRecordType(BHistoryConfig config)
  {
    BTypeSpec spec = config.getRecordType();
    Type t;
    try { t = spec == null || spec.isNull() ? null : spec.getResolvedType(); }
    catch (TypeNotFoundException e) { t = null; }
    if (t == null || !t.is(BHistoryRecord.TYPE) || t.isAbstract())
      throw new HistoryException("Invalid record type for " + config.getId() + ": " + spec);
    return t;
  }

////////////////////////////////////////////////////////////////
// BIHistory
////////////////////////////////////////////////////////////////

  @Override
  public BHistoryId getId() { return id; }

  @Override
  public BHistoryConfig getConfig() { return (BHistoryConfig)config.newCopy(true); }

  @Override
  public BTypeSpec getRecordType() { return recordType.getTypeSpec(); }

  @Override
  public String getNavName() { return id.getHistoryName(); }

  @Override
  public String getNavDisplayName(Context cx) { return SlotPath.unescape(id.getHistoryName()); }

  @Override
  public BOrd getNavOrd() { return BOrd.make("history:" + id); }

  @Override
  public BINavNode[] getNavChildren() { return new BINavNode[0]; }

  @Override
  public String toString() { return id.encodeToString(); }

////////////////////////////////////////////////////////////////
// Database side
////////////////////////////////////////////////////////////////

  synchronized void reconfigure(BHistoryConfig c)
  {
    Type t = resolveRecordType(c);
    if (t != recordType && !records.isEmpty())
      throw new HistoryException("Cannot change the record type of " + id + " while it has records");
    BTimeZone oldZone = config.getTimeZone();
    BHistoryConfig copy = (BHistoryConfig)c.newCopy(true);
    copy.setId(id);
    config = copy;
    recordType = t;
    if (!copy.getTimeZone().equals(oldZone))
    {
      for (Map.Entry<Long, BHistoryRecord> e : records.entrySet())
        e.setValue(stored(e.getValue(), copy.getTimeZone()));
    }
    trim(copy.getCapacity());
  }

  synchronized void append(BHistoryRecord record)
  {
    if (record == null) throw new HistoryException("No record");
    if (!record.getType().is(recordType))
      throw new HistoryException("Cannot append " + record.getType() + " to " + id + " of " + recordType);
    BHistoryConfig c = config;
    BHistoryRecord copy = stored(record, c.getTimeZone());
    Long key = copy.getTimestamp().getMillis();
    BCapacity cap = c.getCapacity();
    if (!cap.isUnlimited() && !records.containsKey(key) && records.size() >= cap.getMaxRecords())
    {
      if (c.getFullPolicy().equals(BFullPolicy.stop) || cap.getMaxRecords() == 0) return;
      while (records.size() >= cap.getMaxRecords()) records.pollFirstEntry();
    }
    records.put(key, copy);
  }

  private static BHistoryRecord stored(BHistoryRecord r, BTimeZone zone)
  {
    BHistoryRecord copy = (BHistoryRecord)r.newCopy(true);
    copy.setTimestamp(BAbsTime.make(r.getTimestamp().getMillis(), zone));
    return copy;
  }

  private void trim(BCapacity cap)
  {
    if (cap.isUnlimited()) return;
    while (records.size() > cap.getMaxRecords()) records.pollFirstEntry();
  }

  /** The records from start to end, both included; a null bound is open. */
  synchronized BITable<BHistoryRecord> timeQuery(BAbsTime start, BAbsTime end, boolean descending)
  {
    long from = start == null ? Long.MIN_VALUE : start.getMillis();
    long to = end == null ? Long.MAX_VALUE : end.getMillis();
    List<BHistoryRecord> rows = from > to ? new ArrayList<>()
      : new ArrayList<>((descending ? records.subMap(from, true, to, true).descendingMap() : records.subMap(from, true, to, true)).values());
    return new BHistoryTable(recordType, config, rows);
  }

  synchronized BAbsTime firstTimestamp() { return records.isEmpty() ? BAbsTime.NULL : records.firstEntry().getValue().getTimestamp(); }

  synchronized BAbsTime lastTimestamp() { return records.isEmpty() ? BAbsTime.NULL : records.lastEntry().getValue().getTimestamp(); }

  /** A copy of the last record, or a new record of the history's type with a null timestamp. */
  BHistoryRecord lastRecord()
  {
    BHistoryRecord last;
    synchronized (this) { last = records.isEmpty() ? null : records.lastEntry().getValue(); }
    return last == null ? (BHistoryRecord)recordType.getInstance() : (BHistoryRecord)last.newCopy(true);
  }

  synchronized void clear() { records.clear(); }
}
