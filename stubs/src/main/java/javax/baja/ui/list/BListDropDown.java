/*
 * Stand-in for the Niagara host: a drop-down list of items, one of them selected. A user's choice
 * fires valueModified.
 */
package javax.baja.ui.list;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BListDropDown
  extends BWidget
{
  public static final Topic valueModified = newTopic(0, null);

  public static final Type TYPE = Sys.loadType(BListDropDown.class);

  @Override
  public Type getType() { return TYPE; }

  private final List<Object> items = new ArrayList<>();
  private int selected = -1;

  public void addItem(Object item) { items.add(item); }

  public void removeAllItems()
  {
    items.clear();
    selected = -1;
  }

  public int getItemCount() { return items.size(); }

  public Object getItem(int index) { return items.get(index); }

  public int getSelectedIndex() { return selected; }

  public void setSelectedIndex(int index)
  {
    if (index < -1 || index >= items.size()) throw new IndexOutOfBoundsException("No item " + index);
    selected = index;
  }

  public Object getSelectedItem() { return selected < 0 ? null : items.get(selected); }

  /** A user's choice of an item. */
  public void choose(int index)
  {
    setSelectedIndex(index);
    fire(valueModified, null, null);
  }
}
