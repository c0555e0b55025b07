/*
 * Stand-in for the Niagara host: a boolean value with a status.
 */
package javax.baja.status;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStatusBoolean
  extends BStatusValue
{
  public static final Property value = newProperty(0, false, null);

  public boolean getValue() { return getBoolean(value); }
  public void setValue(boolean v) { setBoolean(value, v, null); }

  public static final Type TYPE = Sys.loadType(BStatusBoolean.class);

  @Override
  public Type getType() { return TYPE; }

  public BStatusBoolean() {}

  public BStatusBoolean(boolean v) { setValue(v); }

  public BStatusBoolean(boolean v, BStatus s)
  {
    setValue(v);
    setStatus(s);
  }

  public boolean getBoolean() { return getValue(); }

  @Override
  public Property getValueProperty() { return value; }

  @Override
  public String toString() { return getValue() + " " + getStatus(); }
}
