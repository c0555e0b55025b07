/*
 * Stand-in for the Niagara host: an enum value carrying its own range.
 */
package javax.baja.sys;

import java.io.IOException;

public final class BDynamicEnum
  extends BEnum
{
  public static final BDynamicEnum DEFAULT = new BDynamicEnum(0, BEnumRange.DEFAULT);

  public static final Type TYPE = Sys.loadType(BDynamicEnum.class);

  @Override
  public Type getType() { return TYPE; }

  private final int ordinal;
  private final BEnumRange range;

  private BDynamicEnum(int ordinal, BEnumRange range)
  {
    this.ordinal = ordinal;
    this.range = range == null ? BEnumRange.DEFAULT : range;
  }

  public static BDynamicEnum make(int ordinal) { return new BDynamicEnum(ordinal, BEnumRange.DEFAULT); }

  public static BDynamicEnum make(int ordinal, BEnumRange range) { return new BDynamicEnum(ordinal, range); }

  public static BDynamicEnum make(BEnum e) { return new BDynamicEnum(e.getOrdinal(), e.getRange()); }

  @Override
  public int getOrdinal() { return ordinal; }

  @Override
  public String getTag() { return range.getTag(ordinal); }

  @Override
  public BEnumRange getRange() { return range; }

  /** Encoded as ordinal@range. */
  @Override
  public String encodeToString() { return range.isNull() ? String.valueOf(ordinal) : ordinal + "@" + range.encodeToString(); }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    try
    {
      int at = s.indexOf('@');
      if (at < 0) return make(Integer.parseInt(s.trim()));
      return make(Integer.parseInt(s.substring(0, at).trim()), (BEnumRange)BEnumRange.DEFAULT.decodeFromString(s.substring(at + 1)));
    }
    catch (NumberFormatException e) { throw new IOException("Invalid dynamic enum: " + s); }
  }
}
