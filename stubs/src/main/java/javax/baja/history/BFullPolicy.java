/*
 * Stand-in for the Niagara host: what a history with a limited capacity does when full
 * (roll: drop the oldest record; stop: refuse new records).
 */
package javax.baja.history;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BFullPolicy
  extends BFrozenEnum
{
  public static final BFullPolicy roll = new BFullPolicy(0);
  public static final BFullPolicy stop = new BFullPolicy(1);

  public static final BFullPolicy DEFAULT = roll;

  public static final Type TYPE = Sys.loadType(BFullPolicy.class);

  @Override
  public Type getType() { return TYPE; }

  private BFullPolicy(int ordinal) { super(ordinal); }
}
