/*
 * Stand-in for the Niagara host: the status bits of a point value (ok, fault, down, alarm, null...).
 */
package javax.baja.status;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BStatus
  extends BSimple
{
  public static final int DISABLED = 0x01;
  public static final int FAULT = 0x02;
  public static final int DOWN = 0x04;
  public static final int ALARM = 0x08;
  public static final int STALE = 0x10;
  public static final int OVERRIDDEN = 0x20;
  public static final int NULL = 0x40;
  public static final int UNACKED_ALARM = 0x80;

  public static final BStatus ok = new BStatus(0);
  public static final BStatus DEFAULT = ok;
  public static final BStatus disabled = new BStatus(DISABLED);
  public static final BStatus fault = new BStatus(FAULT);
  public static final BStatus down = new BStatus(DOWN);
  public static final BStatus alarm = new BStatus(ALARM);
  public static final BStatus stale = new BStatus(STALE);
  public static final BStatus overridden = new BStatus(OVERRIDDEN);
  public static final BStatus nullStatus = new BStatus(NULL);

  public static final Type TYPE = Sys.loadType(BStatus.class);

  @Override
  public Type getType() { return TYPE; }

  /**
   * Only the bits are kept here, so equals and hashCode compare bits alone. Niagara's status can
   * also carry facets, which this stub has no place for.
   */
  private final int bits;

  private BStatus(int bits) { this.bits = bits; }

  public static BStatus make(int bits) { return bits == 0 ? ok : new BStatus(bits); }

  /** The status with one bit set or cleared. */
  public static BStatus make(BStatus status, int bit, boolean set) { return make(set ? status.bits | bit : status.bits & ~bit); }

  public int getBits() { return bits; }
  public boolean isOk() { return bits == 0; }
  public boolean isNull() { return (bits & NULL) != 0; }
  public boolean isDisabled() { return (bits & DISABLED) != 0; }
  public boolean isFault() { return (bits & FAULT) != 0; }
  public boolean isDown() { return (bits & DOWN) != 0; }
  public boolean isAlarm() { return (bits & ALARM) != 0; }
  public boolean isStale() { return (bits & STALE) != 0; }
  public boolean isUnackedAlarm() { return (bits & UNACKED_ALARM) != 0; }

  /** Valid unless disabled, fault, down, stale or null. */
  public boolean isValid() { return (bits & (DISABLED | FAULT | DOWN | STALE | NULL)) == 0; }

  @Override
  public boolean equals(Object o) { return o instanceof BStatus && ((BStatus)o).bits == bits; }

  @Override
  public int hashCode() { return bits; }

  @Override
  public String encodeToString() { return Integer.toHexString(bits); }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    try { return make(Integer.parseInt(s.trim(), 16)); }
    catch (NumberFormatException e) { throw new IOException("Invalid status: " + s); }
  }

  @Override
  public String toString()
  {
    if (bits == 0) return "{ok}";
    StringBuilder b = new StringBuilder("{");
    String[] names = { "disabled", "fault", "down", "alarm", "stale", "overridden", "null", "unackedAlarm" };
    for (int i = 0; i < names.length; i++)
      if ((bits & (1 << i)) != 0) b.append(b.length() > 1 ? "," : "").append(names[i]);
    return b.append('}').toString();
  }
}
