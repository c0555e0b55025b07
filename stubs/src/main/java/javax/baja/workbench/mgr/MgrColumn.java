/*
 * Stand-in for the Niagara host: a column of a manager's table and of its edit rows. get answers a
 * row's cell to show, load the cell an edit row starts with, save writes an edited cell back.
 */
package javax.baja.workbench.mgr;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public class MgrColumn
{
  public static final int EDITABLE = 0x01;
  public static final int UNSEEN = 0x02;
  public static final int READONLY = 0x04;

  private final String displayName;
  private final int flags;

  public MgrColumn(String displayName, int flags)
  {
    this.displayName = displayName;
    this.flags = flags;
  }

  public String getDisplayName() { return displayName; }

  public int getFlags() { return flags; }

  public boolean isEditable() { return (flags & EDITABLE) != 0; }

  public boolean isUnseen() { return (flags & UNSEEN) != 0; }

  public Object get(Object row) { return row; }

  /** The cell an edit row starts with; a column with no slot behind it starts empty. */
  public BValue load(MgrEditRow row) throws Exception { return null; }

  /** Writes an edited cell to the row's component; a column with no slot behind it keeps nothing. */
  public void save(MgrEditRow row, BValue value, Context cx) throws Exception {}

  /** The component's name; an edit sets the name of a new component and renames an existing one. */
  public static class Name
    extends MgrColumn
  {
    public Name() { super("Name", EDITABLE); }

    @Override
    public Object get(Object row) { return SlotPath.unescape(((BComponent)row).getName()); }

    @Override
    public BValue load(MgrEditRow row) { return BString.make(row.getName()); }

    @Override
    public void save(MgrEditRow row, BValue value, Context cx)
    {
      row.setName(value.toString());
      BComponent c = row.getTarget();
      if (c.getParent() != null && !c.getName().equals(row.getName())) ((BComponent)c.getParent()).rename(c.getPropertyInParent(), row.getName(), cx);
    }
  }

  public static class Type
    extends MgrColumn
  {
    public Type() { super("Type", 0); }

    @Override
    public Object get(Object row) { return ((BComponent)row).getType().toString(); }
  }

  public static class Path
    extends MgrColumn
  {
    public Path(int flags) { super("Path", flags); }

    @Override
    public Object get(Object row) { return String.valueOf(((BComponent)row).getSlotPath()); }
  }

  /** A property of the row's component. */
  public static class Prop
    extends MgrColumn
  {
    private final Property prop;

    public Prop(Property prop, int flags)
    {
      super(prop.getName(), flags);
      this.prop = prop;
    }

    /** The property's value; none for a row without it (a folder). */
    @Override
    public Object get(Object row) { return ((BComplex)row).get(prop.getName()); }

    @Override
    public BValue load(MgrEditRow row) { return row.getTarget().get(prop).newCopy(); }

    @Override
    public void save(MgrEditRow row, BValue value, Context cx) { row.getTarget().set(prop, value.newCopy(), cx); }
  }
}
