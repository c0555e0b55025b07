/*
 * Stand-in for the Niagara host: how many records a history may hold, "unlimited" or "records:<n>".
 */
package javax.baja.history;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCapacity
  extends BSimple
{
  public static final BCapacity UNLIMITED = new BCapacity(-1);
  public static final BCapacity DEFAULT = UNLIMITED;

  public static final Type TYPE = Sys.loadType(BCapacity.class);

  @Override
  public Type getType() { return TYPE; }

  private final int maxRecords;

  private BCapacity(int maxRecords) { this.maxRecords = maxRecords; }

  public static BCapacity makeUnlimited() { return UNLIMITED; }

  public boolean isUnlimited() { return maxRecords < 0; }

  /** The most records the history keeps; -1 when unlimited. */
  public int getMaxRecords() { return maxRecords; }

  @Override
  public String encodeToString() { return isUnlimited() ? "unlimited" : "records:" + maxRecords; }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    s = s.trim();
    if (s.equals("unlimited")) return UNLIMITED;
    try
    {
      int n = Integer.parseInt(s.startsWith("records:") ? s.substring(8).trim() : s);
      if (n < 0) throw new NumberFormatException();
      return new BCapacity(n);
    }
    catch (NumberFormatException e) { throw new IOException("Invalid capacity: " + s); }
  }
}
