/*
 * Stand-in for the Niagara host: walks the rows of a table.
 */
package javax.baja.collection;

import javax.baja.sys.BObject;
import javax.baja.sys.Cursor;

public interface TableCursor<T extends BObject>
  extends Cursor<T>
{
  /** The value of a column in the current row. */
  BObject cell(Column column);

  BITable<T> getTable();

  /** The remaining rows, read through next() and get(). */
  default java.util.stream.Stream<T> stream()
  {
    return java.util.stream.StreamSupport.stream(new java.util.Spliterators.AbstractSpliterator<T>(Long.MAX_VALUE, java.util.Spliterator.ORDERED)
    {
      @Override
      public boolean tryAdvance(java.util.function.Consumer<? super T> action)
      {
        if (!next()) return false;
        action.accept(get());
        return true;
      }
    }, false);
  }
}
