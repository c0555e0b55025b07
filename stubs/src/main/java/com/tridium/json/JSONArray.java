/*
 * Stand-in for the Niagara host: Niagara's JSON array, a thin wrapper over org.json.
 */
package com.tridium.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONArray
  implements Iterable<Object>
{
  final org.json.JSONArray a;

  public JSONArray() { a = new org.json.JSONArray(); }

  public JSONArray(String source) { a = new org.json.JSONArray(source); }

  public JSONArray(Collection<?> values) { a = new org.json.JSONArray(unwrapList(values)); }

  public JSONArray(JSONTokener tokener) { a = new org.json.JSONArray(tokener.t); }

  JSONArray(org.json.JSONArray a) { this.a = a; }

  static Map<String, Object> unwrapMap(Map<?, ?> map)
  {
    Map<String, Object> out = new LinkedHashMap<>();
    for (Map.Entry<?, ?> e : map.entrySet()) out.put(String.valueOf(e.getKey()), JSONObject.unwrap(e.getValue()));
    return out;
  }

  static List<Object> unwrapList(Collection<?> values)
  {
    List<Object> out = new ArrayList<>();
    for (Object v : values) out.add(JSONObject.unwrap(v));
    return out;
  }

  public int length() { return a.length(); }
  public Object get(int i) { return JSONObject.wrap(a.get(i)); }
  public Object opt(int i) { return JSONObject.wrap(a.opt(i)); }
  public boolean getBoolean(int i) { return a.getBoolean(i); }
  public double getDouble(int i) { return a.getDouble(i); }
  public int getInt(int i) { return a.getInt(i); }
  public long getLong(int i) { return a.getLong(i); }
  public String getString(int i) { return a.getString(i); }
  public String optString(int i) { return a.optString(i); }
  public JSONObject getJSONObject(int i) { return new JSONObject(a.getJSONObject(i)); }
  public JSONArray getJSONArray(int i) { return new JSONArray(a.getJSONArray(i)); }

  public JSONObject optJSONObject(int i)
  {
    org.json.JSONObject v = a.optJSONObject(i);
    return v == null ? null : new JSONObject(v);
  }

  public boolean isNull(int i) { return a.isNull(i); }
  public Object remove(int i) { return JSONObject.wrap(a.remove(i)); }

  public JSONArray put(boolean v) { a.put(v); return this; }
  public JSONArray put(int v) { a.put(v); return this; }
  public JSONArray put(long v) { a.put(v); return this; }
  public JSONArray put(double v) { a.put(v); return this; }
  public JSONArray put(Object v) { a.put(JSONObject.unwrap(v)); return this; }
  public JSONArray put(int i, Object v) { a.put(i, JSONObject.unwrap(v)); return this; }

  public List<Object> toList() { return a.toList(); }

  @Override
  public Iterator<Object> iterator()
  {
    Iterator<Object> it = a.iterator();
    return new Iterator<Object>()
    {
      @Override public boolean hasNext() { return it.hasNext(); }
      @Override public Object next() { return JSONObject.wrap(it.next()); }
    };
  }

  @Override
  public String toString() { return a.toString(); }

  public String toString(int indent) { return a.toString(indent); }

  /**
   * Two arrays are equal here when their contents match by org.json's similar(); the public class
   * keeps Object's identity equality, as org.json's JSONArray does.
   */
  @Override
  public boolean equals(Object other) { return other instanceof JSONArray && a.similar(((JSONArray)other).a); }

  @Override
  public int hashCode() { return a.toString().hashCode(); }
}
