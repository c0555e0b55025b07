/*
 * Stand-in for the Niagara host: a value made of named slots. Frozen slots are the public static
 * Property/Action/Topic fields of the class chain; components add dynamic ones.
 */
package javax.baja.sys;

import java.lang.StackWalker.Option;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BComplex
  extends BValue
{
  public static final Type TYPE = Sys.loadType(BComplex.class);

  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Slot factories used by the generated slot code
////////////////////////////////////////////////////////////////

  private static final StackWalker WALKER = StackWalker.getInstance(Option.RETAIN_CLASS_REFERENCE);

  private static Class<?> caller()
  {
    return WALKER.walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
      .filter(c -> c != BComplex.class && c != BComponent.class && c != BStruct.class)
      .findFirst().orElse(null));
  }

  protected static Property newProperty(int flags, BValue def, BFacets facets)
  {
    return new SlotImpl(SlotImpl.PROPERTY, null, flags, def, facets, caller(), false);
  }

  protected static Property newProperty(int flags, BValue def) { return newProperty(flags, def, null); }
  protected static Property newProperty(int flags, boolean def, BFacets facets) { return newProperty(flags, BBoolean.make(def), facets); }
  protected static Property newProperty(int flags, int def, BFacets facets) { return newProperty(flags, BInteger.make(def), facets); }
  protected static Property newProperty(int flags, long def, BFacets facets) { return newProperty(flags, BLong.make(def), facets); }
  protected static Property newProperty(int flags, float def, BFacets facets) { return newProperty(flags, BFloat.make(def), facets); }
  protected static Property newProperty(int flags, double def, BFacets facets) { return newProperty(flags, BDouble.make(def), facets); }
  protected static Property newProperty(int flags, String def, BFacets facets) { return newProperty(flags, BString.make(def), facets); }

  protected static Action newAction(int flags, BValue paramDefault, BFacets facets)
  {
    return new SlotImpl(SlotImpl.ACTION, null, flags, paramDefault, facets, caller(), false);
  }

  protected static Action newAction(int flags, BFacets facets) { return newAction(flags, null, facets); }

  protected static Topic newTopic(int flags, BFacets facets)
  {
    return new SlotImpl(SlotImpl.TOPIC, null, flags, null, facets, caller(), false);
  }

////////////////////////////////////////////////////////////////
// Slot storage
////////////////////////////////////////////////////////////////

  static final class Entry
  {
    SlotImpl slot;
    BValue value;
    int flags;
    BFacets facets;

    Entry(SlotImpl slot, BValue value, int flags, BFacets facets)
    {
      this.slot = slot;
      this.value = value;
      this.flags = flags;
      this.facets = facets;
    }
  }

  private LinkedHashMap<String, Entry> slots;
  BComplex parent;
  Property propInParent;

  final LinkedHashMap<String, Entry> slotMap()
  {
    if (slots == null)
    {
      LinkedHashMap<String, Entry> m = new LinkedHashMap<>();
      for (SlotImpl s : getType().getFrozenSlots())
      {
        BValue v = s.defaultValue;
        if (s.isProperty() && v instanceof BComplex)
        {
          v = v.newCopy(true);
          ((BComplex)v).parent = this;
          ((BComplex)v).propInParent = s;
        }
        m.put(s.getName(), new Entry(s, s.isProperty() ? v : null, s.flags, s.facets));
      }
      slots = m;
    }
    return slots;
  }

  final Entry entry(Slot slot)
  {
    if (slot == null) throw new NullPointerException("slot");
    Entry e = slotMap().get(slot.getName());
    if (e == null) throw new NoSuchSlotException(slot.getName());
    return e;
  }

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  public BComplex getParent() { return parent; }

  public Property getPropertyInParent() { return propInParent; }

  public String getName() { return propInParent == null ? null : propInParent.getName(); }

  public String getDisplayName(Context cx)
  {
    if (parent != null && propInParent != null) return parent.getDisplayName(propInParent, cx);
    return getType().getDisplayName(cx);
  }

  public String getDisplayName(Slot slot, Context cx)
  {
    BFacets f = getSlotFacets(slot);
    String dn = f == null ? null : f.gets("displayName", null);
    if (dn != null) return dn;
    // This stub consults no module lexicon: a frozen slot without a displayName facet gets a
    // friendly form of its name. Niagara first looks the slot name up in the lexicon of the slot's
    // module.
    return slot.isDynamic() ? javax.baja.naming.SlotPath.unescape(slot.getName()) : SlotImpl.friendly(slot.getName());
  }

  /** The nearest component at or above this complex. */
  BComponent owningComponent()
  {
    BComplex c = this;
    while (c != null && !(c instanceof BComponent)) c = c.parent;
    return (BComponent)c;
  }

////////////////////////////////////////////////////////////////
// Slot access
////////////////////////////////////////////////////////////////

  public Slot getSlot(String name)
  {
    Entry e = slotMap().get(name);
    return e == null ? null : e.slot;
  }

  public Property getProperty(String name)
  {
    Entry e = slotMap().get(name);
    return e == null ? null : e.slot.asProperty();
  }

  public Action getAction(String name)
  {
    Entry e = slotMap().get(name);
    return e == null ? null : e.slot.asAction();
  }

  public Topic getTopic(String name)
  {
    Entry e = slotMap().get(name);
    return e == null ? null : e.slot.asTopic();
  }

  public SlotCursor<Slot> getSlots() { return new SlotCursor<>(this, list(Slot.class, null)); }
  public SlotCursor<Property> getProperties() { return new SlotCursor<>(this, list(Property.class, null)); }
  public Slot[] getSlotsArray() { return list(Slot.class, null).toArray(new Slot[0]); }
  public Property[] getPropertiesArray() { return list(Property.class, null).toArray(new Property[0]); }
  public Property[] getFrozenPropertiesArray() { return list(Property.class, Boolean.FALSE).toArray(new Property[0]); }
  public Property[] getDynamicPropertiesArray() { return list(Property.class, Boolean.TRUE).toArray(new Property[0]); }
  public Action[] getActionsArray() { return list(Action.class, null).toArray(new Action[0]); }
  public Topic[] getTopicsArray() { return list(Topic.class, null).toArray(new Topic[0]); }

  @SuppressWarnings("unchecked")
  private <T extends Slot> List<T> list(Class<T> kind, Boolean dynamic)
  {
    List<T> out = new ArrayList<>();
    for (Entry e : slotMap().values())
    {
      boolean match = kind == Slot.class
        || (kind == Property.class && e.slot.isProperty())
        || (kind == Action.class && e.slot.isAction())
        || (kind == Topic.class && e.slot.isTopic());
      if (match && (dynamic == null || dynamic == e.slot.dynamic)) out.add((T)e.slot);
    }
    return out;
  }

  public BValue get(Property prop) { return entry(prop).value; }

  public BValue get(String name)
  {
    Entry e = slotMap().get(name);
    return e == null ? null : e.value;
  }

  public boolean getBoolean(Property prop)
  {
    BValue v = get(prop);
    if (v instanceof BBoolean) return ((BBoolean)v).getBoolean();
    if (v instanceof BNumber) return ((BNumber)v).getDouble() != 0;
    return Boolean.parseBoolean(String.valueOf(v));
  }

  public int getInt(Property prop) { return (int)number(prop).getDouble(); }
  public long getLong(Property prop) { return number(prop).getLong(); }
  public float getFloat(Property prop) { return (float)number(prop).getDouble(); }
  public double getDouble(Property prop) { return number(prop).getDouble(); }

  private BNumber number(Property prop)
  {
    BValue v = get(prop);
    if (v instanceof BNumber) return (BNumber)v;
    if (v instanceof BEnum) return BInteger.make(((BEnum)v).getOrdinal());
    throw new ClassCastException(prop.getName() + " is not a number: " + (v == null ? null : v.getType()));
  }

  public String getString(Property prop)
  {
    BValue v = get(prop);
    return v instanceof BString ? ((BString)v).getString() : v == null ? null : v.toString();
  }

  public void setBoolean(Property prop, boolean v, Context cx) { set(prop, BBoolean.make(v), cx); }
  public void setBoolean(Property prop, boolean v) { setBoolean(prop, v, null); }
  public void setInt(Property prop, int v, Context cx) { set(prop, BInteger.make(v), cx); }
  public void setInt(Property prop, int v) { setInt(prop, v, null); }
  public void setLong(Property prop, long v, Context cx) { set(prop, BLong.make(v), cx); }
  public void setLong(Property prop, long v) { setLong(prop, v, null); }
  public void setFloat(Property prop, float v, Context cx) { set(prop, BFloat.make(v), cx); }
  public void setFloat(Property prop, float v) { setFloat(prop, v, null); }
  public void setDouble(Property prop, double v, Context cx) { set(prop, BDouble.make(v), cx); }
  public void setDouble(Property prop, double v) { setDouble(prop, v, null); }
  public void setString(Property prop, String v, Context cx) { set(prop, BString.make(v), cx); }
  public void setString(Property prop, String v) { setString(prop, v, null); }

  public void set(Property prop, BValue value) { set(prop, value, null); }

  public void set(String name, BValue value)
  {
    Property p = getProperty(name);
    if (p == null) throw new NoSuchSlotException(name);
    set(p, value, null);
  }

  public void set(String name, BValue value, Context cx)
  {
    Property p = getProperty(name);
    if (p == null) throw new NoSuchSlotException(name);
    set(p, value, cx);
  }

  public void set(Property prop, BValue value, Context cx)
  {
    if (value == null) throw new NullPointerException("value of " + prop.getName());
    Entry e = entry(prop);
    if (!e.slot.isProperty()) throw new IllegalArgumentException(prop.getName() + " is not a property");
    BValue old = e.value;
    if (old == value || (value instanceof BSimple && value.equals(old))) return;
    if (value instanceof BComplex)
    {
      // If the complex already has a parent, this stub silently stores a copy, so the object the
      // caller passed is not the one that ends up in the slot. Niagara's set throws
      // AlreadyParentedException instead.
      if (((BComplex)value).parent != null) value = value.newCopy(true);
      ((BComplex)value).parent = this;
      ((BComplex)value).propInParent = e.slot;
    }
    e.value = value;
    BComponent owner = owningComponent();
    if (old instanceof BComplex)
    {
      if (old instanceof BComponent && ((BComponent)old).isRunning()) ((BComponent)old).stop();
      ((BComplex)old).parent = null;
    }
    if (owner != null && owner.isMounted())
    {
      owner.mountTree(value);
    }
    if (owner != null && owner.isRunning() && value instanceof BComponent) ((BComponent)value).start();
    fireChanged(e.slot, cx);
  }

  /** Reports a property change to the owning component (struct changes report the struct's slot). */
  void fireChanged(Property prop, Context cx)
  {
    BComplex c = this;
    Property p = prop;
    while (c != null && !(c instanceof BComponent))
    {
      p = c.propInParent;
      c = c.parent;
    }
    if (c != null) ((BComponent)c).onChanged(p, cx);
  }

////////////////////////////////////////////////////////////////
// Flags and facets
////////////////////////////////////////////////////////////////

  public int getFlags(Slot slot) { return entry(slot).flags; }

  public void setFlags(Slot slot, int flags) { setFlags(slot, flags, null); }

  /**
   * The context is ignored, and this method reports no change. Niagara reports a flags change on a
   * component to its subscribers.
   */
  public void setFlags(Slot slot, int flags, Context cx) { entry(slot).flags = flags; }

  public BFacets getSlotFacets(Slot slot)
  {
    Entry e = slotMap().get(slot.getName());
    return e == null ? slot.getFacets() : e.facets;
  }

////////////////////////////////////////////////////////////////
// Copy and compare
////////////////////////////////////////////////////////////////

  @Override
  public BValue newCopy(boolean exact)
  {
    BComplex copy = (BComplex)getType().getInstance();
    copy.copyFrom(this, exact);
    return copy;
  }

  void copyFrom(BComplex from, boolean exact)
  {
    LinkedHashMap<String, Entry> mine = slotMap();
    for (Entry e : from.slotMap().values())
    {
      if (e.slot.dynamic)
      {
        SlotImpl s = new SlotImpl(e.slot.kind, e.slot.name, e.slot.flags, e.slot.defaultValue, e.slot.facets, null, true);
        BValue v = copyValue(e.value, exact);
        if (v instanceof BComplex) { ((BComplex)v).parent = this; ((BComplex)v).propInParent = s; }
        mine.put(s.name, new Entry(s, v, e.flags, e.facets));
        continue;
      }
      Entry m = mine.get(e.slot.getName());
      if (m == null) continue;
      m.flags = e.flags;
      m.facets = e.facets;
      if (e.slot.isProperty())
      {
        BValue v = copyValue(e.value, exact);
        if (v instanceof BComplex) { ((BComplex)v).parent = this; ((BComplex)v).propInParent = m.slot; }
        m.value = v;
      }
    }
  }

  private static BValue copyValue(BValue v, boolean exact)
  {
    return v instanceof BComplex ? v.newCopy(exact) : v;
  }

  @Override
  public boolean equivalent(Object o)
  {
    if (!(o instanceof BComplex) || ((BComplex)o).getType() != getType()) return false;
    Map<String, Entry> a = slotMap(), b = ((BComplex)o).slotMap();
    if (a.size() != b.size()) return false;
    for (Entry e : a.values())
    {
      if (!e.slot.isProperty()) continue;
      Entry f = b.get(e.slot.getName());
      if (f == null || f.value == null || e.value == null) { if (f == null || f.value != e.value) return false; continue; }
      if (!e.value.equivalent(f.value)) return false;
    }
    return true;
  }

  @Override
  public String toString(Context cx)
  {
    StringBuilder b = new StringBuilder("{");
    for (Entry e : slotMap().values())
    {
      if (!e.slot.isProperty()) continue;
      if (b.length() > 1) b.append(' ');
      b.append(e.slot.getName()).append('=').append(e.value == null ? "null" : e.value.toString(cx));
    }
    return b.append('}').toString();
  }
}
