/*
 * Stand-in for the Niagara host: a BWorker over a ThreadPoolWorker with up to maxThreads threads.
 */
package javax.baja.util;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BThreadPoolWorker
  extends BWorker
{
  public static final Property maxThreads = newProperty(0, 4, null);

  public int getMaxThreads() { return getInt(maxThreads); }
  public void setMaxThreads(int v) { setInt(maxThreads, v, null); }

  public static final Type TYPE = Sys.loadType(BThreadPoolWorker.class);

  @Override
  public Type getType() { return TYPE; }

  @Override
  public void started() throws Exception
  {
    if (getWorker() instanceof ThreadPoolWorker) ((ThreadPoolWorker)getWorker()).setMaxThreads(getMaxThreads());
    super.started();
  }
}
