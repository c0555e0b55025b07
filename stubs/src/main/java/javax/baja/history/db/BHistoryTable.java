/*
 * Stand-in for the Niagara host: the result of a history time query, a table whose columns are the
 * properties of the record type (timestamp, trendFlags, status, value...). The value column carries
 * the history's valueFacets. The cursor gives a copy of each record.
 */
package javax.baja.history.db;

import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

final class BHistoryTable
  extends BObject
  implements BITable<BHistoryRecord>
{
  public static final Type TYPE = Sys.loadType(BHistoryTable.class);

  @Override
  public Type getType() { return TYPE; }

  private final Columns columns;
  private final List<BHistoryRecord> rows;

  BHistoryTable(Type recordType, BHistoryConfig config, List<BHistoryRecord> rows)
  {
    this.rows = rows;
    BValue vf = config.get("valueFacets");
    BFacets valueFacets = vf instanceof BFacets ? (BFacets)vf : BFacets.NULL;
    Property[] props = ((BHistoryRecord)recordType.getInstance()).getFrozenPropertiesArray();
    Col[] cols = new Col[props.length];
    for (int i = 0; i < props.length; i++)
      cols[i] = new Col(props[i], props[i].getName().equals("value") ? valueFacets : props[i].getFacets());
    this.columns = new Columns(cols);
  }

  @Override
  public ColumnList getColumns() { return columns; }

  @Override
  public TableCursor<BHistoryRecord> cursor() { return new Cursor(); }

  private static final class Col
    implements Column
  {
    final Property prop;
    final BFacets facets;

    Col(Property prop, BFacets facets)
    {
      this.prop = prop;
      this.facets = facets == null ? BFacets.NULL : facets;
    }

    @Override
    public String getName() { return prop.getName(); }

    @Override
    public Type getType() { return prop.getType(); }

    @Override
    public BFacets getFacets() { return facets; }
  }

  private static final class Columns
    implements ColumnList
  {
    final Col[] cols;

    Columns(Col[] cols) { this.cols = cols; }

    @Override
    public int size() { return cols.length; }

    @Override
    public Column get(int index) { return cols[index]; }

    @Override
    public Column get(String name)
    {
      for (Col c : cols) if (c.getName().equals(name)) return c;
      return null;
    }
  }

  private final class Cursor
    implements TableCursor<BHistoryRecord>
  {
    private int index = -1;
    private BHistoryRecord copy;

    @Override
    public boolean next()
    {
      copy = null;
      if (index < rows.size()) index++;
      return index < rows.size();
    }

    private BHistoryRecord row()
    {
      if (index < 0 || index >= rows.size()) throw new IllegalStateException("No current row");
      return rows.get(index);
    }

    @Override
    public BHistoryRecord get()
    {
      if (copy == null) copy = (BHistoryRecord)row().newCopy(true);
      return copy;
    }

    @Override
    public BObject cell(Column column) { return row().get(column.getName()); }

    @Override
    public BITable<BHistoryRecord> getTable() { return BHistoryTable.this; }

    @Override
    public void close() { index = rows.size(); }
  }
}
