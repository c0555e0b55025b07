/*
 * Stand-in for the Niagara host: a view of a component, told of the events of the components it
 * registers for until it stops.
 */
package javax.baja.workbench.view;

import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BWbComponentView
  extends BWbView
{
  public static final Type TYPE = Sys.loadType(BWbComponentView.class);

  @Override
  public Type getType() { return TYPE; }

  private final Subscriber subscriber = Subscriber.make(this::handleComponentEvent);

  public void registerForComponentEvents(BComponent component) { subscriber.subscribe(component); }

  /** A view that does not override this ignores the events. */
  public void handleComponentEvent(BComponentEvent event) {}

  @Override
  public void stopped() throws Exception { subscriber.unsubscribeAll(); }
}
