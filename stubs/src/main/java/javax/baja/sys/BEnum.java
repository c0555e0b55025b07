/*
 * Stand-in for the Niagara host: a simple value that is one ordinal/tag pair of a range.
 */
package javax.baja.sys;

import javax.baja.naming.SlotPath;

public abstract class BEnum
  extends BSimple
{
  public static final Type TYPE = Sys.loadType(BEnum.class);

  @Override
  public Type getType() { return TYPE; }

  public abstract int getOrdinal();

  public abstract String getTag();

  public abstract BEnumRange getRange();

  public String getDisplayTag(Context cx) { return getRange().getDisplayTag(getOrdinal(), cx); }

  public boolean isActive() { return getOrdinal() != 0; }

  public BEnum getEnum() { return this; }

  @Override
  public String toString(Context cx) { return getDisplayTag(cx); }

  @Override
  public String toString() { return SlotPath.unescape(getTag()); }
}
