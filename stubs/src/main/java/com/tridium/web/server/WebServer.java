/*
 * Stand-in for the Niagara host: the Jetty server behind BWebService, on 127.0.0.1 only.
 *
 *   /login, /j_security_check   POST j_username, j_password: a session (JSESSIONID cookie, and niagara_userid);
 *                               401 on bad credentials
 *   /logout                     ends the session
 *   /module/<module>/<path>     class path resource <path> (no authentication)
 *   /requirejs/<file>           the RequireJS webjar (no authentication)
 *   /rpc                        POST {"typeSpec","methodName","args"}: a NiagaraRpc method (see Rpc)
 *   /ord?<ord>|view:<type>      a widget page (see WidgetPage)
 *   /<servletName>/...          the running BWebServlet of that name
 *
 * Every other request authenticates with the session cookie or HTTP Basic credentials of a station user
 * (else 401 with a Basic challenge) and runs with BUser.getCurrentAuthenticatedUser() set to that user.
 */
package com.tridium.web.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.web.BWebService;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public final class WebServer
{
  static final Logger LOG = Logger.getLogger("web");

  public static final String SESSION_COOKIE = "JSESSIONID";
  public static final String USER_COOKIE = "niagara_userid";
  static final String USER_ATTRIBUTE = "niagara.user";
  private static final String REQUIREJS = "META-INF/resources/webjars/requirejs/2.3.6/";
  private static final MimeTypes MIME = new MimeTypes();

  private final BWebService service;
  private Server jetty;
  private volatile int port = -1;

  public WebServer(BWebService service) { this.service = service; }

  /** Starts listening on 127.0.0.1:port (0: any free port); answers the port bound. */
  public synchronized int start(int port) throws Exception
  {
    QueuedThreadPool pool = new QueuedThreadPool(50, 4);
    pool.setName("WebService");
    pool.setDaemon(true);
    Server s = new Server(pool);
    ServerConnector connector = new ServerConnector(s);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    s.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/");
    context.getSessionHandler().setSessionCookie(SESSION_COOKIE);
    context.getSessionHandler().setHttpOnly(true);
    context.getSessionHandler().setMaxInactiveInterval(30 * 60);
    context.addServlet(new ServletHolder(new Dispatcher()), "/*");
    s.setHandler(context);
    s.setStopAtShutdown(true);
    s.start();
    jetty = s;
    this.port = connector.getLocalPort();
    return this.port;
  }

  public synchronized void stop()
  {
    if (jetty == null) return;
    try { jetty.stop(); }
    catch (Exception e) { LOG.log(Level.WARNING, "Cannot stop the web server", e); }
    jetty = null;
    port = -1;
  }

  /** The port bound, or -1 when not running. */
  public int getPort() { return port; }

////////////////////////////////////////////////////////////////
// Dispatch
////////////////////////////////////////////////////////////////

  private final class Dispatcher
    extends HttpServlet
  {
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
      Sys.setWorkbenchThread(false);
      String csp = service.getHttpHeaderProviders().getContentSecurityPolicy().getHeaderValue();
      if (!csp.isEmpty()) res.setHeader("Content-Security-Policy", csp);
      String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
      int slash = path.indexOf('/', 1);
      String first = slash < 0 ? path.substring(1) : path.substring(1, slash);
      String rest = slash < 0 ? "" : path.substring(slash);
      try
      {
        switch (first)
        {
          case "login":
          case "j_security_check": login(req, res); return;
          case "logout": logout(req, res); return;
          case "module": resource(req, res, afterModuleName(rest)); return;
          case "requirejs": resource(req, res, rest.length() > 1 ? REQUIREJS + rest.substring(1) : null); return;
          default: break;
        }
        BUser user = authenticate(req);
        if (user == null)
        {
          res.setHeader("WWW-Authenticate", "Basic realm=\"Niagara\", charset=\"UTF-8\"");
          fail(res, HttpServletResponse.SC_UNAUTHORIZED, "Authentication required");
          return;
        }
        BUser.setCurrentAuthenticatedUser(user);
        try
        {
          switch (first)
          {
            case "rpc": Rpc.handle(req, res, user); return;
            case "ord": WidgetPage.handle(req, res, user); return;
            default: break;
          }
          BWebServlet servlet = first.isEmpty() ? null : BWebServlet.find(first);
          if (servlet == null)
          {
            fail(res, HttpServletResponse.SC_NOT_FOUND, "Not found: " + path);
            return;
          }
          servlet.service(new WebOp(req, res, user, rest));
        }
        finally
        {
          BUser.setCurrentAuthenticatedUser(null);
        }
      }
      catch (Exception e)
      {
        LOG.log(Level.WARNING, req.getMethod() + " " + req.getRequestURI() + " failed", e);
        fail(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage() == null ? e.toString() : e.getMessage());
      }
    }
  }

  /** Replaces what was buffered with a plain text status message (when the response is not yet committed). */
  static void fail(HttpServletResponse res, int status, String message) throws IOException
  {
    if (res.isCommitted()) return;
    res.resetBuffer();
    res.setStatus(status);
    res.setContentType("text/plain;charset=UTF-8");
    res.getWriter().print(message);
  }

////////////////////////////////////////////////////////////////
// Authentication
////////////////////////////////////////////////////////////////

  private static BUserService users()
  {
    try { return (BUserService)Sys.getService(BUserService.TYPE); }
    catch (ServiceNotFoundException e) { return null; }
  }

  /** The user of the request's session, else of its Basic credentials, else null. */
  static BUser authenticate(HttpServletRequest req)
  {
    BUserService users = users();
    if (users == null) return null;
    HttpSession session = req.getSession(false);
    if (session != null)
    {
      Object name = session.getAttribute(USER_ATTRIBUTE);
      BUser u = name == null ? null : users.getUser(name.toString());
      if (u != null && u.getEnabled()) return u;
      if (name != null) session.invalidate();
    }
    String auth = req.getHeader("Authorization");
    if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6))
    {
      String pair;
      try { pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8); }
      catch (IllegalArgumentException e) { return null; }
      int colon = pair.indexOf(':');
      if (colon > 0) return users.authenticate(pair.substring(0, colon), pair.substring(colon + 1));
    }
    return null;
  }

  private static void login(HttpServletRequest req, HttpServletResponse res) throws IOException
  {
    if (!"POST".equals(req.getMethod()))
    {
      res.setHeader("Allow", "POST");
      fail(res, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Log in with POST j_username and j_password");
      return;
    }
    String name = req.getParameter("j_username"), password = req.getParameter("j_password");
    BUserService users = users();
    BUser user = users == null || name == null || password == null ? null : users.authenticate(name, password);
    if (user == null)
    {
      fail(res, HttpServletResponse.SC_UNAUTHORIZED, "Login failed");
      return;
    }
    HttpSession old = req.getSession(false);
    if (old != null) old.invalidate();
    req.getSession(true).setAttribute(USER_ATTRIBUTE, user.getName());
    Cookie c = new Cookie(USER_COOKIE, user.getName());
    c.setPath("/");
    res.addCookie(c);
    res.setContentType("text/plain;charset=UTF-8");
    res.getWriter().print("Logged in as " + user.getName());
  }

  private static void logout(HttpServletRequest req, HttpServletResponse res) throws IOException
  {
    HttpSession session = req.getSession(false);
    if (session != null) session.invalidate();
    for (String name : new String[] { SESSION_COOKIE, USER_COOKIE })
    {
      Cookie c = new Cookie(name, "");
      c.setPath("/");
      c.setMaxAge(0);
      res.addCookie(c);
    }
    res.setContentType("text/plain;charset=UTF-8");
    res.getWriter().print("Logged out");
  }

////////////////////////////////////////////////////////////////
// Files
////////////////////////////////////////////////////////////////

  /** A class path resource (module files, the RequireJS webjar); 404 if absent. */
  private static void resource(HttpServletRequest req, HttpServletResponse res, String name) throws IOException
  {
    if (!"GET".equals(req.getMethod()) && !"HEAD".equals(req.getMethod()))
    {
      res.setHeader("Allow", "GET, HEAD");
      fail(res, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Method not allowed");
      return;
    }
    URL url = name == null || name.isEmpty() || name.endsWith("/") || name.endsWith(".class") || ("/" + name + "/").contains("/../")
      ? null : WebServer.class.getClassLoader().getResource(name);
    if (url != null && "file".equals(url.getProtocol()) && isDirectory(url)) url = null;
    if (url == null)
    {
      fail(res, HttpServletResponse.SC_NOT_FOUND, "Not found: " + req.getRequestURI());
      return;
    }
    String type = MIME.getMimeByExtension(name);
    if (type == null) type = "application/octet-stream";
    if (type.startsWith("text/") || type.endsWith("javascript") || type.endsWith("json") || type.endsWith("xml")) type += ";charset=UTF-8";
    res.setContentType(type);
    try (InputStream in = url.openStream())
    {
      byte[] bytes = in.readAllBytes();
      res.setContentLength(bytes.length);
      if ("GET".equals(req.getMethod())) res.getOutputStream().write(bytes);
    }
  }

  /** "path/in/module" of "/module/path/in/module", else null. */
  private static String afterModuleName(String rest)
  {
    int slash = rest.indexOf('/', 1);
    return slash < 0 ? null : rest.substring(slash + 1);
  }

  private static boolean isDirectory(URL url)
  {
    try { return new File(url.toURI()).isDirectory(); }
    catch (URISyntaxException | IllegalArgumentException e) { return false; }
  }
}
