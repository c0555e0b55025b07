/*
 * Stand-in for the Niagara host: a space of navigable objects.
 */
package javax.baja.space;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSpace
  extends BObject
{
  public static final Type TYPE = Sys.loadType(BSpace.class);

  @Override
  public Type getType() { return TYPE; }
}
