/*
 * Stand-in for the Niagara host: the configuration of a history: id, source, time zone, record type,
 * capacity, full policy and collection interval (0 for irregular). Further settings such as
 * valueFacets are dynamic slots.
 */
package javax.baja.history;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;

public class BHistoryConfig
  extends BComponent
{
  public static final Property id = newProperty(Flags.READONLY, BHistoryId.DEFAULT, null);

  public BHistoryId getId() { return (BHistoryId)get(id); }
  public void setId(BHistoryId v) { set(id, v, null); }

  public static final Property source = newProperty(Flags.READONLY, BOrdList.NULL, null);

  public BOrdList getSource() { return (BOrdList)get(source); }
  public void setSource(BOrdList v) { set(source, v, null); }

  public static final Property timeZone = newProperty(0, BTimeZone.getLocal(), null);

  public BTimeZone getTimeZone() { return (BTimeZone)get(timeZone); }
  public void setTimeZone(BTimeZone v) { set(timeZone, v, null); }

  public static final Property recordType = newProperty(Flags.READONLY, BTypeSpec.DEFAULT, null);

  public BTypeSpec getRecordType() { return (BTypeSpec)get(recordType); }
  public void setRecordType(BTypeSpec v) { set(recordType, v, null); }

  public static final Property capacity = newProperty(0, BCapacity.DEFAULT, null);

  public BCapacity getCapacity() { return (BCapacity)get(capacity); }
  public void setCapacity(BCapacity v) { set(capacity, v, null); }

  public static final Property fullPolicy = newProperty(0, BFullPolicy.roll, null);

  public BFullPolicy getFullPolicy() { return (BFullPolicy)get(fullPolicy); }
  public void setFullPolicy(BFullPolicy v) { set(fullPolicy, v, null); }

  public static final Property interval = newProperty(Flags.READONLY, BRelTime.DEFAULT, null);

  public BRelTime getInterval() { return (BRelTime)get(interval); }
  public void setInterval(BRelTime v) { set(interval, v, null); }

  public static final Type TYPE = Sys.loadType(BHistoryConfig.class);

  @Override
  public Type getType() { return TYPE; }

  public BHistoryConfig() {}

  public BHistoryConfig(BHistoryId id, BTypeSpec recordType)
  {
    setId(id);
    setRecordType(recordType);
  }

  public BHistoryConfig(BHistoryId id, BTypeSpec recordType, BCapacity capacity)
  {
    this(id, recordType);
    setCapacity(capacity);
  }

  /** Makes the component with this handle ord the history's source. */
  public void setSourceHandle(BOrd handleOrd) { setSource(BOrdList.make(handleOrd)); }
}
