/*
 * Stand-in for the Niagara host: an HTTP client connection over TLS.
 */
package javax.baja.net;

import javax.baja.naming.BIpHost;

public class HttpsConnection
  extends HttpConnection
{
  public HttpsConnection(BIpHost host, int port) { super(host, port); }

  public HttpsConnection(BIpHost host, int port, String base) { super(host, port, base); }

  @Override
  protected String getScheme() { return "https"; }
}
