/*
 * Stand-in for the Niagara host: the root component of a station.
 */
package javax.baja.sys;

public class BStation
  extends BComponent
  implements javax.baja.naming.BISession
{
  public static final Property stationName = newProperty(Flags.READONLY, "station", null);

  public String getStationName() { return getString(stationName); }
  public void setStationName(String v) { setString(stationName, v, null); }

  /** The station's Services folder. */
  public BComponent getServices() { return (BComponent)get("Services"); }

  public static final Type TYPE = Sys.loadType(BStation.class);

  @Override
  public Type getType() { return TYPE; }
}
