/*
 * Stand-in for the Niagara host: a key and its value.
 */
package javax.baja.nre.util;

public class KeyValueTuple<K, V>
{
  public final K key;
  public final V value;

  public KeyValueTuple(K key, V value)
  {
    this.key = key;
    this.value = value;
  }

  public K getKey() { return key; }

  public V getValue() { return value; }

  @Override
  public String toString() { return key + "=" + value; }
}
