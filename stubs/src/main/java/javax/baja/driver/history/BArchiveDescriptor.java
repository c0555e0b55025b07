/*
 * Stand-in for the Niagara host: the base of a driver's descriptors that archive (import or export)
 * a history.
 */
package javax.baja.driver.history;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BArchiveDescriptor
  extends BComponent
{
  public static final Type TYPE = Sys.loadType(BArchiveDescriptor.class);

  @Override
  public Type getType() { return TYPE; }
}
