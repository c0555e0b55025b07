/*
 * Stand-in for the Niagara host: a table of rows (history records, query results).
 */
package javax.baja.collection;

import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;

public interface BITable<T extends BObject>
  extends BInterface
{
  ColumnList getColumns();

  TableCursor<T> cursor();
}
