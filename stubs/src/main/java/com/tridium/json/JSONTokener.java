/*
 * Stand-in for the Niagara host: reads JSON text, a thin wrapper over org.json.
 */
package com.tridium.json;

import java.io.Reader;

public class JSONTokener
{
  final org.json.JSONTokener t;

  public JSONTokener(String source) { t = new org.json.JSONTokener(source); }

  public JSONTokener(Reader reader) { t = new org.json.JSONTokener(reader); }

  public Object nextValue() { return JSONObject.wrap(t.nextValue()); }
}
