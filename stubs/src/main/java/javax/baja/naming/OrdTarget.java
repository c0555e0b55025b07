/*
 * Stand-in for the Niagara host: the result of resolving an ord (also the Context of that resolution).
 * Holds the built-in schemes: local, station, slot, h, service and view.
 */
package javax.baja.naming;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;

public class OrdTarget
  implements Context
{
  private final OrdTarget parent;
  private final BOrd ord;
  private final BObject object;
  private final Context cx;
  private String view;
  /** The slot name the target was reached by in its parent (a simple value may sit in several slots). */
  private String slotName;

  public OrdTarget(OrdTarget parent, BObject object)
  {
    this(parent, parent == null ? BOrd.NULL : parent.ord, object, parent == null ? null : parent.cx);
    if (parent != null) view = parent.view;
  }

  OrdTarget(OrdTarget parent, BOrd ord, BObject object, Context cx)
  {
    this.parent = parent;
    this.ord = ord;
    this.object = object;
    this.cx = cx;
  }

  public static OrdTarget unmounted(BObject object) { return new OrdTarget(null, BOrd.NULL, object, null); }

  public BObject get()
  {
    if (object == null) throw new UnresolvedException(String.valueOf(ord));
    return object;
  }

  public BObject getObject() { return object; }

  public OrdTarget getParent() { return parent; }

  public BOrd getOrd() { return ord; }

  /** The component that holds the target (itself if it is one). */
  public BComponent getComponent()
  {
    for (OrdTarget t = this; t != null; t = t.parent)
    {
      if (t.object instanceof BComponent) return (BComponent)t.object;
      if (t.object instanceof BComplex)
      {
        BComplex c = (BComplex)t.object;
        while (c != null && !(c instanceof BComponent)) c = c.getParent();
        if (c != null) return (BComponent)c;
      }
    }
    return null;
  }

  /** The property of the target within its component, when the target is a property value. */
  public Slot getSlotInComponent()
  {
    if (object instanceof BComponent || !(object instanceof BValue)) return null;
    if (object instanceof BComplex) return ((BComplex)object).getPropertyInParent();
    if (parent == null || !(parent.object instanceof BComplex)) return null;
    return slotName != null ? ((BComplex)parent.object).getProperty(slotName) : propertyHolding((BComplex)parent.object, (BValue)object);
  }

  private static Property propertyHolding(BComplex c, BValue v)
  {
    for (Property p : c.getPropertiesArray()) if (c.get(p) == v) return p;
    return null;
  }

  public String getView() { return view; }

  @Override
  public BUser getUser() { return cx == null ? null : cx.getUser(); }

  @Override
  public BFacets getFacets()
  {
    Slot s = getSlotInComponent();
    BComponent c = getComponent();
    if (s != null && c != null) return c.getSlotFacets(s);
    return cx == null ? BFacets.NULL : cx.getFacets();
  }

  /** True with no user (a system call), for a super user, and for a user granted read. */
  public boolean canRead() { return permitted('r'); }

  public boolean canWrite() { return permitted('w'); }

  public boolean canInvoke() { return permitted('i'); }

  private boolean permitted(char p)
  {
    BUser u = getUser();
    return u == null || u.hasPermission(getComponent(), p);
  }

////////////////////////////////////////////////////////////////
// Built-in schemes
////////////////////////////////////////////////////////////////

  static BOrdScheme builtIn(String id)
  {
    switch (id)
    {
      case "local": return LOCAL;
      case "station": return STATION;
      case "slot": return SLOT;
      case "h": return HANDLE;
      case "service": return SERVICE;
      case "view": return VIEW;
      default: return null;
    }
  }

  private static OrdTarget next(OrdTarget base, OrdQuery q, BObject object)
  {
    BOrd ord = base.ord == null || base.ord.isNull() ? BOrd.make(q.toString()) : base.ord;
    OrdTarget t = new OrdTarget(base, ord, object, base.cx);
    t.view = base.view;
    return t;
  }

  private static final BOrdScheme LOCAL = new Scheme("local")
  {
    // In this stub, local: resolves to a target with no object, so get() on an ord that ends at
    // local: throws UnresolvedException; in Niagara, local: resolves to the local host object.
    @Override
    public OrdTarget resolve(OrdTarget base, OrdQuery q) { return next(base, q, null); }
  };

  private static final BOrdScheme STATION = new Scheme("station")
  {
    @Override
    public OrdTarget resolve(OrdTarget base, OrdQuery q)
    {
      BComponent station = Sys.getConnectedStation();
      if (station == null) throw new UnresolvedException("No station");
      return next(base, q, station);
    }
  };

  private static final BOrdScheme SLOT = new Scheme("slot")
  {
    @Override
    public OrdTarget resolve(OrdTarget base, OrdQuery q)
    {
      SlotPath path = q instanceof SlotPath ? (SlotPath)q : new SlotPath(q.getBody());
      BObject cur = base.object;
      if (path.isAbsolute() || cur == null)
      {
        BComponent c = base.getComponent();
        if (c == null) c = Sys.getConnectedStation();
        while (c != null && c.getParent() != null) c = (BComponent)c.getParent();
        cur = c;
      }
      OrdTarget t = next(base, q, cur);
      for (String name : path.getNames())
      {
        if (name.equals("..")) { BComplex p = cur instanceof BComplex ? ((BComplex)cur).getParent() : null; if (p == null) throw new UnresolvedException(q.toString()); cur = p; }
        else
        {
          BValue v = cur instanceof BComplex ? ((BComplex)cur).get(name) : null;
          if (v == null) throw new UnresolvedException("Slot not found: " + name + " in " + q);
          cur = v;
        }
        t = new OrdTarget(t, t.ord, cur, t.cx);
        t.slotName = name;
        t.view = base.view;
      }
      return t;
    }

    @Override
    public OrdQuery parse(String body) { return new SlotPath(body); }
  };

  private static final BOrdScheme HANDLE = new Scheme("h")
  {
    @Override
    public OrdTarget resolve(OrdTarget base, OrdQuery q)
    {
      BComponent station = Sys.getConnectedStation();
      BComponent c = station == null || station.getComponentSpace() == null ? null : station.getComponentSpace().findByHandle(q.getBody());
      if (c == null) throw new UnresolvedException("Handle not found: " + q);
      return next(base, q, c);
    }
  };

  private static final BOrdScheme SERVICE = new Scheme("service")
  {
    @Override
    public OrdTarget resolve(OrdTarget base, OrdQuery q)
    {
      try { return next(base, q, Sys.getService(Sys.getType(q.getBody()))); }
      catch (ServiceNotFoundException e) { throw new UnresolvedException(q.toString(), e); }
    }
  };

  private static final BOrdScheme VIEW = new Scheme("view")
  {
    @Override
    public OrdTarget resolve(OrdTarget base, OrdQuery q)
    {
      OrdTarget t = new OrdTarget(base.parent, base.ord, base.object, base.cx);
      t.view = q.getBody();
      return t;
    }
  };

  private abstract static class Scheme
    extends BOrdScheme
  {
    private final String id;

    Scheme(String id) { this.id = id; }

    @Override
    public String getId() { return id; }
  }
}
