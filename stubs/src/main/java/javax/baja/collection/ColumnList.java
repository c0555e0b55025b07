/*
 * Stand-in for the Niagara host: the columns of a table.
 */
package javax.baja.collection;

public interface ColumnList
{
  int size();

  Column get(int index);

  /** The column with this name, or null. */
  Column get(String name);

  default Column[] list()
  {
    Column[] out = new Column[size()];
    for (int i = 0; i < out.length; i++) out[i] = get(i);
    return out;
  }
}
