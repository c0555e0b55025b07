/*
 * Stand-in for the Niagara host: a weekly schedule of enum values. Outputs take the range of the
 * facets ("range"), else the range of the default output. The default output is null until set.
 */
package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnumSchedule
  extends BControlSchedule
{
  public static final Property defaultOutput = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property out = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.SUMMARY, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);

  public void setDefaultOutput(BStatusEnum v) { set(defaultOutput, v, null); }
  public BStatusEnum getOut() { return (BStatusEnum)get(out); }

  public static final Type TYPE = Sys.loadType(BEnumSchedule.class);

  @Override
  public Type getType() { return TYPE; }

  /** The facets with the range of the outputs. */
  public BFacets getEnumFacets()
  {
    BEnumRange range = getRange();
    return range.isNull() ? getFacets() : BFacets.make(getFacets(), BFacets.RANGE, range);
  }

  private BEnumRange getRange()
  {
    BObject r = getFacets().get(BFacets.RANGE);
    if (r instanceof BEnumRange && !((BEnumRange)r).isNull()) return (BEnumRange)r;
    BValue d = ((BStatusValue)get(defaultOutput)).getValueValue();
    return d instanceof BEnum ? ((BEnum)d).getRange() : BEnumRange.DEFAULT;
  }

  @Override
  public BStatusEnum getDefaultOutput() { return (BStatusEnum)super.getDefaultOutput(); }

  @Override
  public BStatusEnum getOutput(BAbsTime at) { return (BStatusEnum)super.getOutput(at); }

  @Override
  protected BStatusValue getStoredDefault() { return (BStatusValue)get(defaultOutput); }

  @Override
  protected Property getOutProperty() { return out; }

  @Override
  protected BStatusValue toOutput(BValue v, BStatus status)
  {
    BEnumRange range = getRange();
    if (v instanceof BEnum) return new BStatusEnum(BDynamicEnum.make(((BEnum)v).getOrdinal(), range), status);
    if (v instanceof BNumber) return new BStatusEnum(BDynamicEnum.make(((BNumber)v).getInt(), range), status);
    if (v instanceof BBoolean) return new BStatusEnum(BDynamicEnum.make(((BBoolean)v).getBoolean() ? 1 : 0, range), status);
    String s = String.valueOf(v).trim();
    if (range.isTag(s)) return new BStatusEnum(BDynamicEnum.make(range.tagToOrdinal(s), range), status);
    try { return new BStatusEnum(BDynamicEnum.make(Integer.parseInt(s), range), status); }
    catch (NumberFormatException e) { return new BStatusEnum(BDynamicEnum.make(0, range), BStatus.nullStatus); }
  }
}
