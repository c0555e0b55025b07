/*
 * Stand-in for the Niagara host: a trend record holding a numeric value.
 */
package javax.baja.history;

import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNumericTrendRecord
  extends BTrendRecord
{
  public static final Property value = newProperty(0, 0d, null);

  public double getValue() { return getDouble(value); }
  public void setValue(double v) { setDouble(value, v, null); }

  public static final Type TYPE = Sys.loadType(BNumericTrendRecord.class);

  @Override
  public Type getType() { return TYPE; }

  public BNumericTrendRecord() {}

  public double getNumeric() { return getValue(); }

  /** Sets timestamp, value and status; returns this record. */
  public BNumericTrendRecord set(BAbsTime timestamp, double value, BStatus status)
  {
    setTimestamp(timestamp);
    setValue(value);
    setStatus(status);
    return this;
  }
}
