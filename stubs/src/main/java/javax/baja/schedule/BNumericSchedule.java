/*
 * Stand-in for the Niagara host: a weekly schedule of numbers. The default output is null until set.
 */
package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BEnum;
import javax.baja.sys.BNumber;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNumericSchedule
  extends BControlSchedule
{
  public static final Property defaultOutput = newProperty(0, new BStatusNumeric(0, BStatus.nullStatus), null);
  public static final Property out = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.SUMMARY, new BStatusNumeric(0, BStatus.nullStatus), null);

  public void setDefaultOutput(BStatusNumeric v) { set(defaultOutput, v, null); }
  public BStatusNumeric getOut() { return (BStatusNumeric)get(out); }

  public static final Type TYPE = Sys.loadType(BNumericSchedule.class);

  @Override
  public Type getType() { return TYPE; }

  @Override
  public BStatusNumeric getDefaultOutput() { return (BStatusNumeric)super.getDefaultOutput(); }

  @Override
  public BStatusNumeric getOutput(BAbsTime at) { return (BStatusNumeric)super.getOutput(at); }

  @Override
  protected BStatusValue getStoredDefault() { return (BStatusValue)get(defaultOutput); }

  @Override
  protected Property getOutProperty() { return out; }

  @Override
  protected BStatusValue toOutput(BValue v, BStatus status)
  {
    if (v instanceof BNumber) return new BStatusNumeric(((BNumber)v).getDouble(), status);
    if (v instanceof BBoolean) return new BStatusNumeric(((BBoolean)v).getBoolean() ? 1 : 0, status);
    if (v instanceof BEnum) return new BStatusNumeric(((BEnum)v).getOrdinal(), status);
    try { return new BStatusNumeric(Double.parseDouble(String.valueOf(v).trim()), status); }
    catch (NumberFormatException e) { return new BStatusNumeric(0, BStatus.nullStatus); }
  }
}
