/*
 * Stand-in for the Niagara host: the device folder of a history space; its nav children are its
 * histories. Resolvable as "history:/device".
 */
package javax.baja.history;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryDevice
  extends BObject
  implements BINavNode
{
  public static final Type TYPE = Sys.loadType(BHistoryDevice.class);

  @Override
  public Type getType() { return TYPE; }

  private final BHistorySpace space;
  private final String deviceName;

  public BHistoryDevice(BHistorySpace space, String deviceName)
  {
    this.space = space;
    this.deviceName = deviceName;
  }

  public String getDeviceName() { return deviceName; }

  @Override
  public BINavNode[] getNavChildren() { return space.listHistories(this); }

  @Override
  public String getNavName() { return deviceName; }

  @Override
  public String getNavDisplayName(Context cx) { return SlotPath.unescape(deviceName); }

  @Override
  public BOrd getNavOrd() { return BOrd.make("history:/" + deviceName); }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof BHistoryDevice && ((BHistoryDevice)o).space == space && ((BHistoryDevice)o).deviceName.equals(deviceName);
  }

  @Override
  public int hashCode() { return deviceName.hashCode(); }

  @Override
  public String toString() { return "/" + deviceName; }
}
