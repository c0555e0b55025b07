/*
 * Stand-in for the Niagara host: an enum whose range is the public static final instances of its class,
 * each tagged with its field name.
 */
package javax.baja.sys;

import java.io.IOException;

public abstract class BFrozenEnum
  extends BEnum
{
  public static final Type TYPE = Sys.loadType(BFrozenEnum.class);

  @Override
  public Type getType() { return TYPE; }

  private final int ordinal;

  protected BFrozenEnum(int ordinal) { this.ordinal = ordinal; }

  @Override
  public int getOrdinal() { return ordinal; }

  @Override
  public String getTag() { return getRange().getTag(ordinal); }

  @Override
  public BEnumRange getRange() { return BEnumRange.frozen(getClass()); }

  @Override
  public BValue newCopy(boolean exact) { return this; }

  @Override
  public String encodeToString() { return getTag(); }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    try { return getRange().get(s.trim()); }
    catch (RuntimeException e) { throw new IOException("Invalid " + getType() + ": " + s); }
  }

  @Override
  public boolean equals(Object o) { return o == this || (o != null && o.getClass() == getClass() && ((BFrozenEnum)o).ordinal == ordinal); }

  @Override
  public int hashCode() { return ordinal; }
}
