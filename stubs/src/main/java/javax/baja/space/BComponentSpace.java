/*
 * Stand-in for the Niagara host: the space of a station's components; gives out handles and
 * knows which mix-in types are enabled.
 */
package javax.baja.space;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BComponentSpace
  extends BSpace
{
  public static final Type TYPE = Sys.loadType(BComponentSpace.class);

  @Override
  public Type getType() { return TYPE; }

  private final AtomicInteger handles = new AtomicInteger();
  private final Map<String, BComponent> byHandle = new ConcurrentHashMap<>();
  private final Set<Type> mixIns = ConcurrentHashMap.newKeySet();
  private BComponent root;

  public javax.baja.naming.BOrd getOrdInSession() { return javax.baja.naming.BOrd.make("station:"); }

  public BComponent getRootComponent() { return root; }

  public void setRootComponent(BComponent root) { this.root = root; }

  /** Host side: the next handle, recorded for h: ords. */
  public String nextHandle(BComponent c)
  {
    String h = Integer.toHexString(handles.incrementAndGet());
    byHandle.put(h, c);
    return h;
  }

  public BComponent findByHandle(String handle)
  {
    BComponent c = byHandle.get(handle);
    return c != null && c.getComponentSpace() == this ? c : null;
  }

  /** Lets the mix-in type be added to components of this space. */
  public void enableMixIn(Type type) { mixIns.add(type); }

  public boolean isMixInEnabled(Type type) { return mixIns.contains(type); }
}
