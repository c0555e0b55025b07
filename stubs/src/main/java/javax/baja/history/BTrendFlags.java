/*
 * Stand-in for the Niagara host: the flags of a trend record (start, outOfOrder, hidden, modified,
 * interpolated), bit n being 1 << n.
 */
package javax.baja.history;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTrendFlags
  extends BSimple
{
  public static final int START = 0x01;
  public static final int OUT_OF_ORDER = 0x02;
  public static final int HIDDEN = 0x04;
  public static final int MODIFIED = 0x08;
  public static final int INTERPOLATED = 0x10;

  public static final BTrendFlags DEFAULT = new BTrendFlags(0);

  public static final Type TYPE = Sys.loadType(BTrendFlags.class);

  @Override
  public Type getType() { return TYPE; }

  private static final String[] TAGS = { "start", "outOfOrder", "hidden", "modified", "interpolated" };

  private final int bits;

  private BTrendFlags(int bits) { this.bits = bits; }

  public static BTrendFlags make(int bits) { return bits == 0 ? DEFAULT : new BTrendFlags(bits); }

  public int getBits() { return bits; }

  /** True when the flag at this ordinal (bit 1 << ordinal) is set. */
  public boolean getBit(int ordinal) { return ordinal >= 0 && ordinal < 32 && (bits & (1 << ordinal)) != 0; }

  @Override
  public boolean equals(Object o) { return o instanceof BTrendFlags && ((BTrendFlags)o).bits == bits; }

  @Override
  public int hashCode() { return bits; }

  @Override
  public String encodeToString() { return Integer.toHexString(bits); }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    try { return make(Integer.parseInt(s.trim(), 16)); }
    catch (NumberFormatException e) { throw new IOException("Invalid trend flags: " + s); }
  }

  @Override
  public String toString()
  {
    StringBuilder b = new StringBuilder("{");
    for (int i = 0; i < TAGS.length; i++)
      if (getBit(i)) b.append(b.length() > 1 ? "," : "").append(TAGS[i]);
    return b.append('}').toString();
  }
}
