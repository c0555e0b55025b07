/*
 * Stand-in for the Niagara host: a forward-only cursor.
 */
package javax.baja.sys;

public interface Cursor<E>
  extends AutoCloseable
{
  boolean next();

  E get();

  @Override
  void close();
}
