/*
 * Stand-in for the Niagara host: a component that serves HTTP requests at /<servletName>/* while it runs.
 */
package javax.baja.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.http.HttpServletResponse;

public class BWebServlet
  extends BComponent
{
  public static final Property servletName = newProperty(0, "", null);

  public static final Type TYPE = Sys.loadType(BWebServlet.class);

  @Override
  public Type getType() { return TYPE; }

  /** Every servlet made in this VM; the web server serves those running at request time. */
  private static final Set<BWebServlet> ALL = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

  public BWebServlet() { ALL.add(this); }

  public String getServletName() { return getString(servletName); }

  public void setServletName(String v) { setString(servletName, v, null); }

  /** Dispatches by the request method: GET and HEAD to doGet, POST to doPost; others are refused. */
  public void service(WebOp op) throws Exception
  {
    switch (op.getRequest().getMethod())
    {
      case "GET":
      case "HEAD": doGet(op); break;
      case "POST": doPost(op); break;
      default: op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
  }

  public void doGet(WebOp op) throws Exception { op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED); }

  public void doPost(WebOp op) throws Exception { op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED); }

  /** Host side: the running servlet with this name, or null. */
  public static BWebServlet find(String name)
  {
    List<BWebServlet> all;
    synchronized (ALL) { all = new ArrayList<>(ALL); }
    for (BWebServlet s : all)
      if (s.isRunning() && name.equals(s.getServletName())) return s;
    return null;
  }
}
