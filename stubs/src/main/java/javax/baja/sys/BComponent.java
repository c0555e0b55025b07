/*
 * Stand-in for the Niagara host: a complex with dynamic slots, actions, topics, a life cycle
 * (started while its station runs), subscribers, a handle and a slot path.
 */
package javax.baja.sys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.space.BComponentSpace;
import javax.baja.util.IFuture;

public class BComponent
  extends BComplex
  implements javax.baja.tag.Entity, javax.baja.nav.BINavNode
{
  public static final Type TYPE = Sys.loadType(BComponent.class);

  @Override
  public Type getType() { return TYPE; }

  private volatile boolean running;
  BComponentSpace space;
  private String handle;
  final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
  /** The links that carry this component's slots to their targets. */
  final List<BLink> knobs = new CopyOnWriteArrayList<>();

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  public void started() throws Exception {}
  public void stopped() throws Exception {}
  public void descendantsStarted() throws Exception {}
  public void stationStarted() throws Exception {}
  public void atSteadyState() throws Exception {}
  public void changed(Property property, Context cx) {}
  public void added(Property property, Context cx) {}
  public void removed(Property property, BValue oldValue, Context cx) {}
  public void renamed(Property property, String oldName, Context cx) {}
  public void checkAdd(String name, BValue value, int flags, BFacets facets, Context cx) {}
  public boolean isParentLegal(BComponent parent) { return true; }
  public boolean isChildLegal(BComponent child) { return true; }

////////////////////////////////////////////////////////////////
// Life cycle
////////////////////////////////////////////////////////////////

  public final boolean isRunning() { return running; }

  public final boolean isMounted() { return space != null; }

  public BComponentSpace getComponentSpace() { return space; }

  /** Starts this component, then its child components (depth-first), then reports descendantsStarted. */
  public final void start()
  {
    if (running) return;
    running = true;
    if (this instanceof BIService) Sys.registerService((BIService)this);
    try { started(); }
    catch (Exception e) { Sys.LOG.log(java.util.logging.Level.SEVERE, "started() failed: " + getSlotPath(), e); }
    for (BComponent kid : getChildComponents()) kid.start();
    try { descendantsStarted(); }
    catch (Exception e) { Sys.LOG.log(java.util.logging.Level.SEVERE, "descendantsStarted() failed: " + getSlotPath(), e); }
  }

  public final void stop()
  {
    if (!running) return;
    for (BComponent kid : getChildComponents()) kid.stop();
    running = false;
    try { stopped(); }
    catch (Exception e) { Sys.LOG.log(java.util.logging.Level.SEVERE, "stopped() failed: " + getSlotPath(), e); }
    if (this instanceof BIService) Sys.unregisterService((BIService)this);
  }

  /** Gives this subtree the component space of its parent (handles are assigned then). */
  void mountTree(BValue v)
  {
    if (!(v instanceof BComplex)) return;
    if (v instanceof BComponent)
    {
      BComponent c = (BComponent)v;
      c.space = space;
      if (c.handle == null && space != null) c.handle = space.nextHandle(c);
    }
    for (Entry e : ((BComplex)v).slotMap().values())
      if (e.value instanceof BComplex) mountTree(e.value);
  }

  /** Mounts a root component (a station) in a space. */
  public void mount(BComponentSpace space)
  {
    this.space = space;
    mountTree(this);
  }

  void onChanged(Property p, Context cx)
  {
    if (!running) return;
    try { changed(p, cx); }
    catch (RuntimeException e) { Sys.LOG.log(java.util.logging.Level.WARNING, "changed() failed: " + p, e); }
    fireEvent(new BComponentEvent(BComponentEvent.PROPERTY_CHANGED, this, p, get(p), cx));
    for (BLink k : knobs) if (k.getString(BLink.sourceSlotName).equals(p.getName())) k.propagate(get(p));
  }

  void fireEvent(BComponentEvent event)
  {
    for (Subscriber s : subscribers)
    {
      try { s.event(event); }
      catch (RuntimeException e) { Sys.LOG.log(java.util.logging.Level.WARNING, "subscriber failed", e); }
    }
  }

////////////////////////////////////////////////////////////////
// Dynamic slots
////////////////////////////////////////////////////////////////

  public Property add(String name, BValue value) { return add(name, value, 0, null, null); }

  public Property add(String name, BValue value, int flags) { return add(name, value, flags, null, null); }

  public Property add(String name, BValue value, int flags, Context cx) { return add(name, value, flags, null, cx); }

  public Property add(String name, BValue value, Context cx) { return add(name, value, 0, null, cx); }

  public Property add(String name, BValue value, int flags, BFacets facets, Context cx)
  {
    if (value == null) throw new NullPointerException("value");
    name = uniqueName(name, value);
    checkAdd(name, value, flags, facets, cx);
    if (value instanceof BComponent)
    {
      BComponent kid = (BComponent)value;
      if (!kid.isParentLegal(this) || !isChildLegal(kid))
        throw new IllegalChildException(kid.getType() + " is not a legal child of " + getType());
    }
    if (value instanceof BComplex && ((BComplex)value).parent != null) value = value.newCopy(true);
    SlotImpl slot = new SlotImpl(SlotImpl.PROPERTY, name, flags, value, facets, null, true);
    slotMap().put(name, new Entry(slot, value, flags, facets == null ? BFacets.NULL : facets));
    if (value instanceof BComplex)
    {
      ((BComplex)value).parent = this;
      ((BComplex)value).propInParent = slot;
    }
    if (value instanceof BLink && ((BLink)value).source != null) ((BLink)value).source.knobs.add((BLink)value);
    BComponent owner = owningComponent();
    if (owner != null && owner.isMounted()) owner.mountTree(value);
    if (running)
    {
      if (value instanceof BComponent) ((BComponent)value).start();
      try { added(slot, cx); }
      catch (RuntimeException e) { Sys.LOG.log(java.util.logging.Level.WARNING, "added() failed: " + name, e); }
      fireEvent(new BComponentEvent(BComponentEvent.PROPERTY_ADDED, this, slot, value, cx));
    }
    return slot;
  }

  private String uniqueName(String name, BValue value)
  {
    if (name == null) name = lowerFirst(value.getType().getTypeName()) + "?";
    if (name.endsWith("?"))
    {
      String base = name.substring(0, name.length() - 1);
      name = base;
      for (int i = 1; slotMap().containsKey(name); i++) name = base + i;
    }
    if (!SlotPath.isValidName(name)) throw new IllegalNameException(name);
    if (slotMap().containsKey(name)) throw new DuplicateSlotException(name);
    return name;
  }

  private static String lowerFirst(String s)
  {
    return s.isEmpty() ? "component" : Character.toLowerCase(s.charAt(0)) + s.substring(1);
  }

  public void remove(Property prop) { remove(prop, null); }

  public void remove(String name) { remove(name, null); }

  public void remove(String name, Context cx)
  {
    Property p = getProperty(name);
    if (p == null) throw new NoSuchSlotException(name);
    remove(p, cx);
  }

  public void remove(BComplex child) { remove(child.getPropertyInParent(), null); }

  public void remove(Property prop, Context cx)
  {
    Entry e = entry(prop);
    if (!e.slot.dynamic) throw new FrozenSlotException(prop.getName());
    slotMap().remove(e.slot.getName());
    BValue old = e.value;
    if (old instanceof BComponent) ((BComponent)old).stop();
    if (old instanceof BComplex) ((BComplex)old).parent = null;
    if (old instanceof BLink && ((BLink)old).source != null) ((BLink)old).source.knobs.remove(old);
    if (running)
    {
      try { removed(e.slot, old, cx); }
      catch (RuntimeException ex) { Sys.LOG.log(java.util.logging.Level.WARNING, "removed() failed: " + prop, ex); }
      fireEvent(new BComponentEvent(BComponentEvent.PROPERTY_REMOVED, this, e.slot, old, cx));
    }
  }

  public void rename(Property prop, String newName) { rename(prop, newName, null); }

  public void rename(Property prop, String newName, Context cx)
  {
    Entry e = entry(prop);
    if (!e.slot.dynamic) throw new FrozenSlotException(prop.getName());
    if (!SlotPath.isValidName(newName)) throw new IllegalNameException(newName);
    if (slotMap().containsKey(newName)) throw new DuplicateSlotException(newName);
    String oldName = e.slot.getName();
    List<Entry> order = new ArrayList<>(slotMap().values());
    slotMap().clear();
    e.slot.name = newName;
    for (Entry x : order) slotMap().put(x.slot.getName(), x);
    if (running)
    {
      try { renamed(e.slot, oldName, cx); }
      catch (RuntimeException ex) { Sys.LOG.log(java.util.logging.Level.WARNING, "renamed() failed: " + newName, ex); }
      BComponentEvent ev = new BComponentEvent(BComponentEvent.PROPERTY_RENAMED, this, e.slot, e.value, cx);
      ev.oldName = oldName;
      fireEvent(ev);
    }
  }

  public void reorder(Property[] order) { reorder(order, null); }

  public void reorder(Property[] order, Context cx)
  {
    List<Entry> all = new ArrayList<>(slotMap().values());
    List<Entry> sorted = new ArrayList<>();
    for (Entry e : all) if (!e.slot.dynamic) sorted.add(e);
    for (Property p : order) { Entry e = slotMap().get(p.getName()); if (e != null && e.slot.dynamic) sorted.add(e); }
    for (Entry e : all) if (!sorted.contains(e)) sorted.add(e);
    // The stub applies the new order without notice and ignores the context, while Niagara reports
    // a reorder to subscribers as a PROPERTIES_REORDERED component event.
    slotMap().clear();
    for (Entry e : sorted) slotMap().put(e.slot.getName(), e);
  }

  public void setFacets(Slot slot, BFacets facets) { setFacets(slot, facets, null); }

  /**
   * The stub only replaces the slot's facets and ignores the context, so subscribers get no event,
   * whereas Niagara reports a facets change to subscribers as a FACETS_CHANGED component event.
   */
  public void setFacets(Slot slot, BFacets facets, Context cx) { entry(slot).facets = facets == null ? BFacets.NULL : facets; }

////////////////////////////////////////////////////////////////
// Children
////////////////////////////////////////////////////////////////

  public BComponent[] getChildComponents() { return getChildren(BComponent.class); }

  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> cls)
  {
    List<T> out = new ArrayList<>();
    for (Entry e : slotMap().values())
      if (e.slot.isProperty() && cls.isInstance(e.value)) out.add((T)e.value);
    return out.toArray((T[])java.lang.reflect.Array.newInstance(cls, out.size()));
  }

////////////////////////////////////////////////////////////////
// Actions and topics
////////////////////////////////////////////////////////////////

  public BValue invoke(Action action, BValue arg) { return invoke(action, arg, null); }

  public BValue invoke(Action action, BValue arg, Context cx)
  {
    if (space != null && !Sys.isStation() && Sys.getConnectedStation() != null && Sys.getConnectedStation().space == space)
    {
      Sys.setWorkbenchThread(false);  // a Workbench invocation on a station component runs on the station's side
      try { return invoke(action, arg, cx); }
      finally { Sys.setWorkbenchThread(true); }
    }
    if (action.isAsync())
    {
      post(action, arg, cx);
      return null;
    }
    return doInvoke(action, arg, cx);
  }

  /** Queues an action invocation on the station's action thread. */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    return Sys.postAction(() -> doInvoke(action, arg, cx));
  }

  /** Calls do{Action}(arg?, cx?) on this component. */
  public BValue doInvoke(Action action, BValue arg, Context cx)
  {
    SlotImpl s = (SlotImpl)entry(action).slot;
    String name = "do" + Character.toUpperCase(s.getName().charAt(0)) + s.getName().substring(1);
    Method m = s.doMethod;
    if (m == null || !m.getDeclaringClass().isAssignableFrom(getClass()))
    {
      m = findDoMethod(getClass(), name);
      if (m == null) throw new IllegalStateException("No " + name + " on " + getType());
      s.doMethod = m;
    }
    Object[] args = new Object[m.getParameterCount()];
    Class<?>[] pt = m.getParameterTypes();
    for (int i = 0; i < args.length; i++)
      args[i] = pt[i] == Context.class ? cx : (arg == null ? s.defaultValue : arg);
    try
    {
      m.setAccessible(true);
      Object r = m.invoke(this, args);
      return r instanceof BValue ? (BValue)r : null;
    }
    catch (InvocationTargetException e)
    {
      Throwable t = e.getCause();
      if (t instanceof RuntimeException) throw (RuntimeException)t;
      if (t instanceof Error) throw (Error)t;
      throw new BajaRuntimeException(t);
    }
    catch (IllegalAccessException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  private static Method findDoMethod(Class<?> cls, String name)
  {
    Method best = null;
    for (Class<?> c = cls; c != null; c = c.getSuperclass())
    {
      for (Method m : c.getDeclaredMethods())
      {
        if (!m.getName().equals(name) || m.isBridge()) continue;
        if (best == null || m.getParameterCount() > best.getParameterCount()) best = m;
      }
      if (best != null) return best;
    }
    return null;
  }

  public void fire(Topic topic, BValue event, Context cx)
  {
    entry(topic);
    fireEvent(new BComponentEvent(BComponentEvent.TOPIC_FIRED, this, topic, event, cx));
    for (BLink k : knobs) if (k.getString(BLink.sourceSlotName).equals(topic.getName())) k.propagate(event);
  }

  /** Links a slot of the source component to a slot of this one (a dynamic BLink of this component). */
  public BLink linkTo(BComponent source, Slot sourceSlot, Slot targetSlot)
  {
    BLink link = new BLink(source, sourceSlot, targetSlot);
    add(null, link);
    return link;
  }

  public void fire(Topic topic, BValue event) { fire(topic, event, null); }

////////////////////////////////////////////////////////////////
// Identity and ords
////////////////////////////////////////////////////////////////

  public String getHandle() { return handle; }

  public BOrd getHandleOrd() { return handle == null ? BOrd.NULL : BOrd.make("station:|h:" + handle); }

  public SlotPath getSlotPath()
  {
    if (parent == null) return space == null ? null : new SlotPath("/");
    List<String> names = new ArrayList<>();
    BComplex c = this;
    while (c.parent != null)
    {
      names.add(0, c.getName());
      c = c.parent;
    }
    if (!(c instanceof BComponent) || ((BComponent)c).space == null) return null;
    return new SlotPath("/" + String.join("/", names));
  }

  public BOrd getSlotPathOrd()
  {
    SlotPath p = getSlotPath();
    return p == null ? BOrd.NULL : BOrd.make(p.toString());
  }

  public javax.baja.space.BSpace getSpace() { return space; }

  /** The session this component is reached through: the station its tree is rooted in (null when none). */
  public javax.baja.naming.BISession getSession()
  {
    BComplex c = this;
    while (c.getParent() != null) c = c.getParent();
    return c instanceof javax.baja.naming.BISession ? (javax.baja.naming.BISession)c : null;
  }

  /** The ord of this component within its space (its slot path). */
  public BOrd getOrdInSpace() { return getSlotPathOrd(); }

  public BOrd getOrdInSession()
  {
    SlotPath p = getSlotPath();
    return p == null ? BOrd.NULL : BOrd.make("station:|" + p);
  }

  public BOrd getNavOrd()
  {
    SlotPath p = getSlotPath();
    return p == null ? BOrd.NULL : BOrd.make("local:|station:|" + p);
  }

  public BOrd getAbsoluteOrd() { return getNavOrd(); }

  /** A local component needs no lease: its slots are always current. */
  public void lease() {}
  public void lease(int depth) {}
  public void lease(int depth, long time) {}

  /** The relations this component holds (its BRelation properties) and those that point at it. */
  @Override
  public javax.baja.tag.Relations relations() { return BRelation.relationsOf(this); }

  @Override
  public String getNavName() { return getName(); }

  @Override
  public javax.baja.nav.BINavNode[] getNavChildren() { return getChildComponents(); }

  /** Sets the display name of a slot (kept in its displayName facet). */
  public void setDisplayName(Slot slot, javax.baja.util.BFormat format, Context cx)
  {
    setFacets(slot, BFacets.make(getSlotFacets(slot), "displayName", BString.make(format.getFormat())), cx);
  }

  /** Writes this component's diagnostics: its properties and their values. */
  public void spy(javax.baja.spy.SpyWriter out) throws Exception
  {
    out.startProps(getType() + " " + getSlotPath());
    for (Property p : getPropertiesArray()) out.prop(p.getName(), get(p));
    out.endProps();
  }

  @Override
  public String getNavDisplayName(Context cx) { return getDisplayName(cx); }

  public BIcon getNavIcon() { return getIcon(); }

  @Override
  public String toString(Context cx) { return getDisplayName(cx); }

  @Override
  public String toString()
  {
    SlotPath p = getSlotPath();
    return p == null ? getType() + "" : p.toString();
  }
}
