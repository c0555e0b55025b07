/*
 * Stand-in for the Niagara host: an IP host by name or address.
 */
package javax.baja.naming;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BIpHost
  extends BObject
{
  public static final Type TYPE = Sys.loadType(BIpHost.class);

  @Override
  public Type getType() { return TYPE; }

  private final String hostname;

  public BIpHost(String hostname) { this.hostname = hostname; }

  public String getHostname() { return hostname; }

  @Override
  public String toString() { return "ip:" + hostname; }
}
