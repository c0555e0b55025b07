/*
 * Stand-in for the Niagara host: Niagara's JSON object, a thin wrapper over org.json.
 */
package com.tridium.json;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class JSONObject
{
  public static final Object NULL = org.json.JSONObject.NULL;

  final org.json.JSONObject o;

  public JSONObject() { o = new org.json.JSONObject(); }

  public JSONObject(String source) { o = new org.json.JSONObject(source); }

  public JSONObject(Map<?, ?> map) { o = new org.json.JSONObject(JSONArray.unwrapMap(map)); }

  public JSONObject(JSONTokener tokener) { o = new org.json.JSONObject(tokener.t); }

  JSONObject(org.json.JSONObject o) { this.o = o; }

  /** Wraps org.json values in this package's types. */
  static Object wrap(Object v)
  {
    if (v instanceof org.json.JSONObject) return new JSONObject((org.json.JSONObject)v);
    if (v instanceof org.json.JSONArray) return new JSONArray((org.json.JSONArray)v);
    return v;
  }

  /** Unwraps this package's types (arrays become JSON arrays); values org.json cannot take as they are (Niagara values, enums) go in as their text. */
  static Object unwrap(Object v)
  {
    if (v instanceof JSONObject) return ((JSONObject)v).o;
    if (v instanceof JSONArray) return ((JSONArray)v).a;
    if (v == null || v == NULL || v instanceof String || v instanceof Number || v instanceof Boolean) return v;
    if (v instanceof Map) return JSONArray.unwrapMap((Map<?, ?>)v);
    if (v instanceof java.util.Collection) return JSONArray.unwrapList((java.util.Collection<?>)v);
    if (v.getClass().isArray()) return new org.json.JSONArray(v);
    if (v instanceof Character) return v.toString();
    return v.toString();
  }

  public Object get(String key) { return wrap(o.get(key)); }
  public Object opt(String key) { return wrap(o.opt(key)); }
  public boolean getBoolean(String key) { return o.getBoolean(key); }
  public double getDouble(String key) { return o.getDouble(key); }
  public int getInt(String key) { return o.getInt(key); }
  public long getLong(String key) { return o.getLong(key); }
  public String getString(String key) { return o.getString(key); }
  public JSONObject getJSONObject(String key) { return new JSONObject(o.getJSONObject(key)); }
  public JSONArray getJSONArray(String key) { return new JSONArray(o.getJSONArray(key)); }
  public boolean optBoolean(String key) { return o.optBoolean(key); }
  public boolean optBoolean(String key, boolean def) { return o.optBoolean(key, def); }
  public double optDouble(String key, double def) { return o.optDouble(key, def); }
  public int optInt(String key, int def) { return o.optInt(key, def); }
  public long optLong(String key, long def) { return o.optLong(key, def); }
  public String optString(String key) { return o.optString(key); }
  public String optString(String key, String def) { return o.optString(key, def); }

  public JSONObject optJSONObject(String key)
  {
    org.json.JSONObject v = o.optJSONObject(key);
    return v == null ? null : new JSONObject(v);
  }

  public JSONArray optJSONArray(String key)
  {
    org.json.JSONArray v = o.optJSONArray(key);
    return v == null ? null : new JSONArray(v);
  }

  public boolean has(String key) { return o.has(key); }
  public boolean isNull(String key) { return o.isNull(key); }
  public int length() { return o.length(); }
  public Iterator<String> keys() { return o.keys(); }
  public Set<String> keySet() { return o.keySet(); }

  public JSONArray names()
  {
    org.json.JSONArray n = o.names();
    return n == null ? null : new JSONArray(n);
  }

  public Object remove(String key) { return wrap(o.remove(key)); }

  public JSONObject put(String key, boolean value) { o.put(key, value); return this; }
  public JSONObject put(String key, int value) { o.put(key, value); return this; }
  public JSONObject put(String key, long value) { o.put(key, value); return this; }
  public JSONObject put(String key, double value) { o.put(key, value); return this; }

  /** Puts any value; a null value removes the key. */
  public JSONObject put(String key, Object value)
  {
    if (value == null) o.remove(key);
    else o.put(key, unwrap(value));
    return this;
  }

  public JSONObject putOpt(String key, Object value)
  {
    if (key != null && value != null) put(key, value);
    return this;
  }

  public Map<String, Object> toMap() { return o.toMap(); }

  @Override
  public String toString() { return o.toString(); }

  public String toString(int indent) { return o.toString(indent); }

  /**
   * Two objects are equal here when their contents match by org.json's similar(); the public class
   * keeps Object's identity equality, as org.json's JSONObject does.
   */
  @Override
  public boolean equals(Object other) { return other instanceof JSONObject && o.similar(((JSONObject)other).o); }

  @Override
  public int hashCode() { return o.toString().hashCode(); }
}
