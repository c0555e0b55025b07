/*
 * Stand-in for the Niagara host: the station's web server. While the service runs, Jetty listens on
 * 127.0.0.1:httpPort (port 0: any free port, stored back into httpPort) and serves the station's web
 * servlets, module files, login and logout, RPCs and widget pages (see com.tridium.web.server.WebServer).
 */
package javax.baja.web;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.net.BServerPort;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.web.BHttpHeaderProviders;
import com.tridium.web.server.WebServer;

public class BWebService
  extends BComponent
  implements BIService
{
  public static final Property httpPort = newProperty(0, new BServerPort(80), null);
  public static final Property httpsEnabled = newProperty(0, false, null);
  public static final Property httpsPort = newProperty(0, new BServerPort(443), null);
  public static final Property httpHeaderProviders = newProperty(0, new BHttpHeaderProviders(), null);

  public static final Type TYPE = Sys.loadType(BWebService.class);

  @Override
  public Type getType() { return TYPE; }

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  static final Logger LOG = Logger.getLogger("web");

  private WebServer server;

  public BServerPort getHttpPort() { return (BServerPort)get(httpPort); }
  public void setHttpPort(BServerPort v) { set(httpPort, v, null); }
  public boolean getHttpsEnabled() { return getBoolean(httpsEnabled); }
  public void setHttpsEnabled(boolean v) { setBoolean(httpsEnabled, v, null); }
  public BServerPort getHttpsPort() { return (BServerPort)get(httpsPort); }
  public void setHttpsPort(BServerPort v) { set(httpsPort, v, null); }
  public BHttpHeaderProviders getHttpHeaderProviders() { return (BHttpHeaderProviders)get(httpHeaderProviders); }
  public void setHttpHeaderProviders(BHttpHeaderProviders v) { set(httpHeaderProviders, v, null); }

////////////////////////////////////////////////////////////////
// Life cycle
////////////////////////////////////////////////////////////////

  @Override
  public void serviceStarted() throws Exception { startServer(); }

  @Override
  public void started() throws Exception { startServer(); }

  @Override
  public void serviceStopped() throws Exception { stopServer(); }

  @Override
  public void stopped() throws Exception { stopServer(); }

  /** A new httpPort while running restarts the server on it. */
  @Override
  public void changed(Property p, Context cx)
  {
    if (p != httpPort) return;
    WebServer s;
    synchronized (this) { s = server; }
    if (!isRunning() || (s != null && s.getPort() == getHttpPort().getBindingPort())) return;
    stopServer();
    startServer();
  }

  private void startServer()
  {
    WebServer s;
    synchronized (this)
    {
      if (server != null) return;
      server = s = new WebServer(this);
    }
    try
    {
      int port = s.start(getHttpPort().getBindingPort());
      if (getHttpPort().getBindingPort() != port) getHttpPort().setPublicServerPort(port);
      LOG.info("Web server listening on http://127.0.0.1:" + port);
    }
    catch (Exception e)
    {
      LOG.log(Level.SEVERE, "Cannot start the web server on port " + getHttpPort().getBindingPort(), e);
      synchronized (this) { if (server == s) server = null; }
    }
  }

  private void stopServer()
  {
    WebServer s;
    synchronized (this)
    {
      s = server;
      server = null;
    }
    if (s != null) s.stop();
  }
}
