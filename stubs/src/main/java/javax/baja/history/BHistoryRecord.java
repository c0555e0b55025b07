/*
 * Stand-in for the Niagara host: one timestamped record of a history. A record is also a record
 * set of one (getRecord(0)).
 */
package javax.baja.history;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BHistoryRecord
  extends BStruct
{
  public static final Property timestamp = newProperty(0, BAbsTime.DEFAULT, null);

  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }

  public static final Type TYPE = Sys.loadType(BHistoryRecord.class);

  @Override
  public Type getType() { return TYPE; }

  /** A record without a timestamp stands for "no record". */
  public boolean isNull() { return getTimestamp().isNull(); }

  public BHistoryRecord getRecord(int index)
  {
    if (index != 0) throw new IndexOutOfBoundsException("Record " + index + " of 1");
    return this;
  }
}
