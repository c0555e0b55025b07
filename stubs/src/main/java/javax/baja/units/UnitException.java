/*
 * Stand-in for the Niagara host: thrown for a unit the database does not know.
 */
package javax.baja.units;

import javax.baja.sys.BajaRuntimeException;

public class UnitException
  extends BajaRuntimeException
{
  public UnitException(String msg) { super(msg); }
}
