/*
 * Stand-in for the Niagara host: the identity of a history, its device name and history name,
 * encoded as "/device/history".
 */
package javax.baja.history;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BHistoryId
  extends BSimple
{
  public static final BHistoryId NULL = new BHistoryId("", "");
  public static final BHistoryId DEFAULT = NULL;

  public static final Type TYPE = Sys.loadType(BHistoryId.class);

  @Override
  public Type getType() { return TYPE; }

  private final String deviceName;
  private final String historyName;

  private BHistoryId(String deviceName, String historyName)
  {
    this.deviceName = deviceName;
    this.historyName = historyName;
  }

  /** The id of a history; the device name may not hold '/'. */
  public static BHistoryId make(String deviceName, String historyName)
  {
    if (deviceName == null || deviceName.isEmpty() || deviceName.indexOf('/') >= 0)
      throw new IllegalArgumentException("Invalid history device name: " + deviceName);
    if (historyName == null || historyName.isEmpty())
      throw new IllegalArgumentException("Invalid history name: " + historyName);
    return new BHistoryId(deviceName, historyName);
  }

  public String getDeviceName() { return deviceName; }

  public String getHistoryName() { return historyName; }

  public boolean isNull() { return deviceName.isEmpty(); }

  @Override
  public String encodeToString() { return isNull() ? "null" : "/" + deviceName + "/" + historyName; }

  /** Decodes "/device/history" ("null" or empty text is NULL). */
  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    s = s.trim();
    if (s.isEmpty() || s.equals("null")) return NULL;
    int slash = s.indexOf('/', 1);
    if (!s.startsWith("/") || slash < 0) throw new IOException("Invalid history id: " + s);
    try { return make(s.substring(1, slash), s.substring(slash + 1)); }
    catch (IllegalArgumentException e) { throw new IOException("Invalid history id: " + s); }
  }
}
