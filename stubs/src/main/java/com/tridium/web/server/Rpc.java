/*
 * Stand-in for the Niagara host: the box transport of NiagaraRpc methods, as POST /rpc.
 *
 * Request body:  {"typeSpec":"module:Type","methodName":"m","args":[...]}
 * The public static method of that type named m, annotated @NiagaraRpc with the box transport, whose parameter
 * count (without a trailing Context) equals the number of args, is called with the args converted to its
 * parameter types (String, double/int/long/float/boolean and boxes, List<String>, com.tridium.json.JSONObject
 * and JSONArray) and a Context of the request's user. Permissions "unrestricted" admit any user; any other
 * value a super user only.
 * Response: 200 with the return value as JSON; on failure {"error":"<message>"} with 400 (bad request body),
 * 403 (not permitted), 404 (no such type or method) or 500 (the method failed).
 */
package com.tridium.web.server;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.user.BUser;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Rpc
{
  private Rpc() {}

  static void handle(HttpServletRequest req, HttpServletResponse res, BUser user) throws IOException
  {
    if (!"POST".equals(req.getMethod()))
    {
      res.setHeader("Allow", "POST");
      error(res, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "POST a JSON call");
      return;
    }
    String spec, name;
    JSONArray args;
    try
    {
      JSONObject body = new JSONObject(new String(req.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
      spec = body.getString("typeSpec");
      name = body.getString("methodName");
      args = body.has("args") ? body.getJSONArray("args") : new JSONArray();
    }
    catch (JSONException e)
    {
      error(res, HttpServletResponse.SC_BAD_REQUEST, "Bad RPC request: " + e.getMessage());
      return;
    }
    String result;
    try { result = call(spec, name, args, user); }
    catch (Failure f)
    {
      error(res, f.status, f.getMessage());
      return;
    }
    res.setStatus(HttpServletResponse.SC_OK);
    res.setContentType("application/json;charset=UTF-8");
    res.getWriter().print(result);
  }

  /** A call that failed, with the HTTP status that says why. */
  public static final class Failure
    extends Exception
  {
    final int status;

    Failure(int status, String message)
    {
      super(message);
      this.status = status;
    }
  }

  /** Calls the RPC as the user (null: the host itself, as the Workbench console does); answers the result as JSON. */
  public static String call(String spec, String name, JSONArray args, BUser user) throws Failure
  {
    Method m;
    try { m = find(Sys.getType(spec).getJavaClass(), name, args.length()); }
    catch (TypeNotFoundException e) { m = null; }
    if (m == null) throw new Failure(HttpServletResponse.SC_NOT_FOUND, "No RPC " + spec + "." + name + " taking " + args.length() + " arguments");
    if (user != null && !"unrestricted".equals(m.getAnnotation(NiagaraRpc.class).permissions()) && !user.isSuperUser())
      throw new Failure(HttpServletResponse.SC_FORBIDDEN, "User " + user.getName() + " may not call " + spec + "." + name);
    try
    {
      Class<?>[] types = m.getParameterTypes();
      java.lang.reflect.Type[] generic = m.getGenericParameterTypes();
      Object[] params = new Object[types.length];
      for (int i = 0; i < types.length; i++)
        params[i] = i == types.length - 1 && types[i] == Context.class ? new BasicContext(user) : convert(args.opt(i), generic[i]);
      return toJson(m.invoke(null, params));
    }
    catch (InvocationTargetException e)
    {
      Throwable t = e.getCause();
      WebServer.LOG.log(java.util.logging.Level.FINE, "RPC " + spec + "." + name + " failed", t);
      throw new Failure(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getMessage() == null ? t.toString() : t.getMessage());
    }
    catch (Exception e)
    {
      throw new Failure(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage() == null ? e.toString() : e.getMessage());
    }
  }

  /** The public static box RPC method with that name and argument count (a trailing Context not counted). */
  private static Method find(Class<?> cls, String name, int argc)
  {
    for (Method m : cls.getMethods())
    {
      NiagaraRpc a = m.getAnnotation(NiagaraRpc.class);
      if (a == null || !m.getName().equals(name) || !Modifier.isStatic(m.getModifiers())) continue;
      boolean box = false;
      for (Transport t : a.transports()) box |= t.type() == TransportType.box;
      Class<?>[] p = m.getParameterTypes();
      int n = p.length > 0 && p[p.length - 1] == Context.class ? p.length - 1 : p.length;
      if (box && n == argc) return m;
    }
    return null;
  }

  private static Object convert(Object v, java.lang.reflect.Type type)
  {
    Class<?> c = type instanceof ParameterizedType ? (Class<?>)((ParameterizedType)type).getRawType() : (Class<?>)type;
    if (v == null || v == JSONObject.NULL)
    {
      if (c.isPrimitive()) throw new IllegalArgumentException("null for a " + c.getName() + " argument");
      return null;
    }
    if (c == String.class) return v.toString();
    if (c == boolean.class || c == Boolean.class)
    {
      if (v instanceof Boolean) return v;
      if ("true".equalsIgnoreCase(v.toString()) || "false".equalsIgnoreCase(v.toString())) return Boolean.valueOf(v.toString());
      throw new IllegalArgumentException("Not a boolean: " + v);
    }
    if (c == double.class || c == Double.class) return number(v).doubleValue();
    if (c == float.class || c == Float.class) return number(v).floatValue();
    if (c == int.class || c == Integer.class) return number(v).intValue();
    if (c == long.class || c == Long.class) return number(v).longValue();
    if (c == com.tridium.json.JSONObject.class) return new com.tridium.json.JSONObject(v.toString());
    if (c == com.tridium.json.JSONArray.class) return new com.tridium.json.JSONArray(v.toString());
    if (c.isAssignableFrom(ArrayList.class))
    {
      if (!(v instanceof JSONArray)) throw new IllegalArgumentException("Not an array: " + v);
      java.lang.reflect.Type item = type instanceof ParameterizedType ? ((ParameterizedType)type).getActualTypeArguments()[0] : String.class;
      if (!(item instanceof Class)) item = String.class;
      List<Object> out = new ArrayList<>();
      for (Object x : (JSONArray)v) out.add(convert(x, item));
      return out;
    }
    throw new IllegalArgumentException("Cannot pass JSON to a " + type.getTypeName() + " argument");
  }

  private static Number number(Object v)
  {
    if (v instanceof Number) return (Number)v;
    try
    {
      String s = v.toString().trim();
      return s.matches("[-+]?\\d+") ? (Number)Long.valueOf(s) : (Number)Double.valueOf(s);
    }
    catch (NumberFormatException e)
    {
      throw new IllegalArgumentException("Not a number: " + v);
    }
  }

  private static String toJson(Object r)
  {
    if (r == null) return "null";
    if (r instanceof com.tridium.json.JSONObject || r instanceof com.tridium.json.JSONArray || r instanceof Boolean) return r.toString();
    if (r instanceof Number)
    {
      double d = ((Number)r).doubleValue();
      return Double.isNaN(d) || Double.isInfinite(d) ? "null" : JSONObject.numberToString((Number)r);
    }
    return JSONObject.quote(r.toString());
  }

  private static void error(HttpServletResponse res, int status, String message) throws IOException
  {
    if (res.isCommitted()) return;
    res.resetBuffer();
    res.setStatus(status);
    res.setContentType("application/json;charset=UTF-8");
    res.getWriter().print(new JSONObject().put("error", message).toString());
  }
}
