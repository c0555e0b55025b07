/*
 * Stand-in for the Niagara host: the page of a JavaScript view, GET /ord?<ord>|view:<module:Type>.
 * The ord (the whole query string, percent-decoded) is resolved against the station as the request's user
 * (404 if it does not resolve, 403 if the user cannot read it); the view type's instance gives its JsInfo
 * (getJsInfo runs the view's own checks). The page loads RequireJS, maps nmodule/ to /module/, loads every
 * BIRequireJsConfig script, sets window.niagaraWidget = { ord, view, props } (props: the target's properties as
 * JSON) and starts the view's module: new Widget().initialize(<div id="widget">, window.niagaraWidget).
 */
package com.tridium.web.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.user.BUser;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.BIRequireJsConfig;
import javax.baja.web.js.JsInfo;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

final class WidgetPage
{
  private WidgetPage() {}

  static void handle(HttpServletRequest req, HttpServletResponse res, BUser user) throws Exception
  {
    String query = req.getQueryString() == null ? "" : percentDecode(req.getQueryString());
    int v = query.lastIndexOf("|view:");
    if (v < 0)
    {
      WebServer.fail(res, HttpServletResponse.SC_BAD_REQUEST, "Expected /ord?<ord>|view:<module:Type>");
      return;
    }
    String ord = query.substring(0, v), view = query.substring(v + "|view:".length());
    OrdTarget target;
    try { target = BOrd.make(ord).resolve(Sys.getStation(), new BasicContext(user)); }
    catch (RuntimeException e)
    {
      WebServer.fail(res, HttpServletResponse.SC_NOT_FOUND, "Cannot resolve " + ord + ": " + e.getMessage());
      return;
    }
    if (!target.canRead())
    {
      WebServer.fail(res, HttpServletResponse.SC_FORBIDDEN, "User " + user.getName() + " cannot read " + ord);
      return;
    }
    BObject viewObject;
    try
    {
      Type type = Sys.getType(view);
      viewObject = BIJavaScript.class.isAssignableFrom(type.getJavaClass()) ? type.getInstance() : null;
    }
    catch (TypeNotFoundException e) { viewObject = null; }
    if (viewObject == null)
    {
      WebServer.fail(res, HttpServletResponse.SC_NOT_FOUND, "No JavaScript view " + view);
      return;
    }
    JsInfo js = ((BIJavaScript)viewObject).getJsInfo(target);
    if (js == null)
    {
      WebServer.fail(res, HttpServletResponse.SC_NOT_FOUND, view + " has no JavaScript module for " + ord);
      return;
    }

    JSONObject widget = new JSONObject()
      .put("ord", ord)
      .put("view", view)
      .put("props", target.get() instanceof BComplex ? props((BComplex)target.get()) : new JSONObject());
    StringBuilder page = new StringBuilder()
      .append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>").append(html(title(target))).append("</title>\n")
      .append("<style>html, body { margin: 0; height: 100%; } #widget { width: 100%; height: 100%; }</style>\n")
      .append("<script src=\"/requirejs/require.js\"></script>\n")
      .append("<script>require.config({ paths: { nmodule: '/module' } });</script>\n");
    for (TypeInfo t : Sys.getRegistry().getConcreteTypes(Sys.loadType(BIRequireJsConfig.class).getTypeInfo()))
    {
      JsInfo config = ((BIRequireJsConfig)t.getInstance()).getJsInfo(target);
      page.append("<script src=\"").append(html(url(config))).append("\"></script>\n");
    }
    page.append("</head>\n<body>\n<div id=\"widget\"></div>\n<script>\n")
      .append("window.niagaraWidget = ").append(script(widget.toString())).append(";\n")
      .append("require([").append(script(JSONObject.quote(js.getJsId()))).append("], function (Widget) {\n")
      .append("  var w = new Widget();\n")
      .append("  w.initialize(document.getElementById('widget'), window.niagaraWidget);\n")
      .append("});\n</script>\n</body>\n</html>\n");
    res.setStatus(HttpServletResponse.SC_OK);
    res.setContentType("text/html;charset=UTF-8");
    res.getWriter().print(page);
  }

  /** A complex's properties: strings and JSON-able simples as themselves, enums as tags, other simples as text, complexes nested. */
  static JSONObject props(BComplex c)
  {
    JSONObject o = new JSONObject();
    for (Property p : c.getPropertiesArray())
    {
      BValue v = c.get(p);
      if (v != null) o.put(p.getName(), json(v));
    }
    return o;
  }

  private static Object json(BValue v)
  {
    if (v instanceof BComplex) return props((BComplex)v);
    if (v instanceof BString) return ((BString)v).getString();
    if (v instanceof BBoolean) return ((BBoolean)v).getBoolean();
    if (v instanceof BInteger || v instanceof BLong) return ((BNumber)v).getLong();
    if (v instanceof BNumber && Double.isFinite(((BNumber)v).getDouble())) return ((BNumber)v).getDouble();
    if (v instanceof BEnum) return ((BEnum)v).getTag();
    if (v instanceof BSimple)
    {
      try { return ((BSimple)v).encodeToString(); }
      catch (IOException e) { return v.toString(); }
    }
    return v.toString();
  }

  private static String title(OrdTarget target)
  {
    BObject o = target.get();
    String name = o instanceof BComplex ? ((BComplex)o).getDisplayName(target) : null;
    return name == null || name.isEmpty() ? target.getOrd().toString() : name;
  }

  private static String url(JsInfo js) { return "/module/" + js.getModuleName() + "/" + js.getFilePath(); }

  /** %xx decoding of the query string; '+' stays '+' (ords may hold it). */
  static String percentDecode(String s)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++)
    {
      char ch = s.charAt(i);
      if (ch == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2)))
      {
        out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else out.writeBytes(String.valueOf(ch).getBytes(StandardCharsets.UTF_8));
    }
    return out.toString(StandardCharsets.UTF_8);
  }

  private static boolean isHex(char c) { return Character.digit(c, 16) >= 0; }

  private static String html(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** Keeps JSON text from closing the script element. */
  private static String script(String json) { return json.replace("</", "<\\/").replace("<!--", "<\\!--"); }
}
