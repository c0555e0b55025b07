/*
 * Stand-in for the Niagara host: receives the events of the components it subscribes to.
 */
package javax.baja.sys;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Subscriber
{
  private final List<BComponent> subscribed = new CopyOnWriteArrayList<>();

  public static Subscriber make(Consumer<BComponentEvent> handler)
  {
    return new Subscriber()
    {
      @Override
      public void event(BComponentEvent event) { handler.accept(event); }
    };
  }

  public void event(BComponentEvent event) {}

  public void subscribe(BComponent c)
  {
    if (c == null || subscribed.contains(c)) return;
    subscribed.add(c);
    c.subscribers.add(this);
  }

  public void subscribe(BComponent[] cs) { for (BComponent c : cs) subscribe(c); }

  public void unsubscribe(BComponent c)
  {
    if (c == null) return;
    subscribed.remove(c);
    c.subscribers.remove(this);
  }

  public void unsubscribeAll() { for (BComponent c : subscribed) unsubscribe(c); }

  public BComponent[] getComponents() { return subscribed.toArray(new BComponent[0]); }

  public boolean isSubscribed(BComponent c) { return subscribed.contains(c); }
}
