/*
 * Stand-in for the Niagara host: walks the slots of a complex.
 */
package javax.baja.sys;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public class SlotCursor<T extends Slot>
  implements Cursor<T>, Iterable<T>
{
  private final BComplex owner;
  private final List<T> slots;
  private int index = -1;

  SlotCursor(BComplex owner, List<T> slots)
  {
    this.owner = owner;
    this.slots = slots;
  }

  @Override
  public boolean next() { return ++index < slots.size(); }

  @Override
  public T get() { return slot(); }

  public T slot() { return slots.get(index); }

  public Property property() { return slot().asProperty(); }

  public BValue value() { return slot().isProperty() ? owner.get(slot().asProperty()) : null; }

  public boolean next(Class<?> cls)
  {
    while (next())
      if (cls.isInstance(value())) return true;
    return false;
  }

  public Stream<T> stream() { return slots.stream(); }

  @Override
  public Iterator<T> iterator() { return slots.iterator(); }

  @Override
  public void close() {}
}
