/*
 * Stand-in for the Niagara host: a space of histories grouped by device; "history:" resolves to it.
 */
package javax.baja.history;

import javax.baja.space.BSpace;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BHistorySpace
  extends BSpace
{
  public static final Type TYPE = Sys.loadType(BHistorySpace.class);

  @Override
  public Type getType() { return TYPE; }

  public abstract HistorySpaceConnection getConnection(Context cx);

  /** The devices that have histories, by name. */
  public abstract BHistoryDevice[] listDevices();

  /** The histories of a device, by name. */
  public abstract BIHistory[] listHistories(BHistoryDevice device);
}
