/*
 * Stand-in for the Niagara host: the result of a bql: or neql: query: one row per matched component,
 * named columns whose cells were evaluated when the query ran. A column's type is the nearest type
 * shared by its cells (baja:Object when it has none).
 */
package com.tridium.bql;

import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BQueryTable
  extends BObject
  implements BITable<BComponent>
{
  public static final Type TYPE = Sys.loadType(BQueryTable.class);

  @Override
  public Type getType() { return TYPE; }

  private final Col[] columns;
  private final List<BComponent> rows;
  private final List<BObject[]> cells;

  BQueryTable(String[] names, List<BComponent> rows, List<BObject[]> cells)
  {
    this.rows = rows;
    this.cells = cells;
    columns = new Col[names.length];
    for (int i = 0; i < names.length; i++) columns[i] = new Col(i, names[i], commonType(i));
  }

  private Type commonType(int col)
  {
    Type t = null;
    for (BObject[] row : cells)
    {
      BObject v = row[col];
      if (v == null) continue;
      if (t == null) t = v.getType();
      while (t != null && !v.getType().is(t)) t = t.getSuperType();
    }
    return t == null ? BObject.TYPE : t;
  }

  @Override
  public ColumnList getColumns()
  {
    return new ColumnList()
    {
      @Override
      public int size() { return columns.length; }

      @Override
      public Column get(int index) { return columns[index]; }

      @Override
      public Column get(String name)
      {
        for (Col c : columns) if (c.name.equals(name)) return c;
        return null;
      }
    };
  }

  @Override
  public TableCursor<BComponent> cursor()
  {
    return new TableCursor<BComponent>()
    {
      private int row = -1;

      @Override
      public boolean next() { return ++row < rows.size(); }

      @Override
      public BComponent get()
      {
        if (row < 0 || row >= rows.size()) throw new IllegalStateException("No current row");
        return rows.get(row);
      }

      @Override
      public BObject cell(Column column)
      {
        get();
        for (Col c : columns)
          if (c == column || c.name.equals(column.getName())) return cells.get(row)[c.index];
        throw new IllegalArgumentException("No column " + column.getName());
      }

      @Override
      public BITable<BComponent> getTable() { return BQueryTable.this; }

      @Override
      public void close() { row = rows.size(); }
    };
  }

  @Override
  public String toString() { return rows.size() + " rows"; }

  private static final class Col
    implements Column
  {
    final int index;
    final String name;
    final Type type;

    Col(int index, String name, Type type)
    {
      this.index = index;
      this.name = name;
      this.type = type;
    }

    @Override
    public String getName() { return name; }

    @Override
    public Type getType() { return type; }
  }
}
