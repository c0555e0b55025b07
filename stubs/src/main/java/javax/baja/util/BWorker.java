/*
 * Stand-in for the Niagara host: a component that owns a Worker, started and stopped with the component.
 */
package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BWorker
  extends BComponent
{
  public static final Type TYPE = Sys.loadType(BWorker.class);

  @Override
  public Type getType() { return TYPE; }

  public abstract Worker getWorker();

  @Override
  public void started() throws Exception { getWorker().start(getName() == null ? getType().getTypeName() : getName()); }

  @Override
  public void stopped() throws Exception { getWorker().stop(); }
}
