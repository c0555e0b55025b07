/*
 * Stand-in for the Niagara host: a value with a status.
 */
package javax.baja.status;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BStatusValue
  extends BStruct
{
  public static final Property status = newProperty(0, BStatus.ok, null);

  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Type TYPE = Sys.loadType(BStatusValue.class);

  @Override
  public Type getType() { return TYPE; }

  public abstract Property getValueProperty();

  public BValue getValueValue() { return get(getValueProperty()); }

  /** The value as a BValue (a BDouble, a BEnum, a BBoolean, a BString). */
  public BValue getNvalue() { return getValueValue(); }

  @Override
  public String toString(Context cx) { return getValueValue().toString(cx) + " " + getStatus(); }
}
