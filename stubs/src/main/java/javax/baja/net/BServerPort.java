/*
 * Stand-in for the Niagara host: the TCP port a station server listens on.
 */
package javax.baja.net;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BServerPort
  extends BStruct
{
  /** The port clients connect to (0: any free port, which the server then stores here). */
  public static final Property publicServerPort = newProperty(0, 80, null);

  public static final Type TYPE = Sys.loadType(BServerPort.class);

  @Override
  public Type getType() { return TYPE; }

  public BServerPort() {}

  public BServerPort(int port) { setPublicServerPort(port); }

  public int getPublicServerPort() { return getInt(publicServerPort); }

  public void setPublicServerPort(int v) { setInt(publicServerPort, v, null); }

  /** The port the server binds. */
  public int getBindingPort() { return getPublicServerPort(); }
}
