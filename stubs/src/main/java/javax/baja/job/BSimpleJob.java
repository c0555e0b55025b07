/*
 * Stand-in for the Niagara host: a job whose work is its run(Context) method.
 */
package javax.baja.job;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSimpleJob
  extends BJob
{
  public static final Type TYPE = Sys.loadType(BSimpleJob.class);

  @Override
  public Type getType() { return TYPE; }

  public abstract void run(Context cx) throws Exception;

  @Override
  protected final void doRun(Context cx) throws Exception { run(cx); }
}
