/*
 * Stand-in for the Niagara host: a map keyed by int.
 */
package javax.baja.nre.util;

import java.util.HashMap;

public class IntHashMap
{
  private final HashMap<Integer, Object> map = new HashMap<>();

  public Object put(int key, Object value) { return map.put(key, value); }

  public Object get(int key) { return map.get(key); }

  public boolean containsKey(int key) { return map.containsKey(key); }

  public Object remove(int key) { return map.remove(key); }

  public int size() { return map.size(); }
}
