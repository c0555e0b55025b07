/*
 * Stand-in for the Niagara host: a typed growable array.
 */
package javax.baja.nre.util;

import java.util.ArrayList;

public class Array<T>
{
  private final Class<T> type;
  private final ArrayList<T> items = new ArrayList<>();

  public Array(Class<T> type) { this.type = type; }

  public Array(T[] items, Class<T> type)
  {
    this(type);
    for (T t : items) this.items.add(t);
  }

  public void add(T t) { items.add(t); }

  public T get(int i) { return items.get(i); }

  public int size() { return items.size(); }

  @SuppressWarnings("unchecked")
  public T[] trim() { return items.toArray((T[])java.lang.reflect.Array.newInstance(type, items.size())); }
}
