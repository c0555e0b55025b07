/*
 * Stand-in for the Niagara host: a weekly schedule of booleans. The default output is null until set.
 */
package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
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

public class BBooleanSchedule
  extends BControlSchedule
{
  public static final Property defaultOutput = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);
  public static final Property out = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.SUMMARY, new BStatusBoolean(false, BStatus.nullStatus), null);

  public void setDefaultOutput(BStatusBoolean v) { set(defaultOutput, v, null); }
  public BStatusBoolean getOut() { return (BStatusBoolean)get(out); }

  public static final Type TYPE = Sys.loadType(BBooleanSchedule.class);

  @Override
  public Type getType() { return TYPE; }

  @Override
  public BStatusBoolean getDefaultOutput() { return (BStatusBoolean)super.getDefaultOutput(); }

  @Override
  public BStatusBoolean getOutput(BAbsTime at) { return (BStatusBoolean)super.getOutput(at); }

  @Override
  protected BStatusValue getStoredDefault() { return (BStatusValue)get(defaultOutput); }

  @Override
  protected Property getOutProperty() { return out; }

  @Override
  protected BStatusValue toOutput(BValue v, BStatus status)
  {
    if (v instanceof BBoolean) return new BStatusBoolean(((BBoolean)v).getBoolean(), status);
    if (v instanceof BNumber) return new BStatusBoolean(((BNumber)v).getDouble() != 0, status);
    if (v instanceof BEnum) return new BStatusBoolean(((BEnum)v).getOrdinal() != 0, status);
    String s = String.valueOf(v).trim();
    if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) return new BStatusBoolean(Boolean.parseBoolean(s), status);
    return new BStatusBoolean(false, BStatus.nullStatus);
  }
}
