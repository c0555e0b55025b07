/*
 * Stand-in for the Niagara host: a numeric value with a status.
 */
package javax.baja.status;

import javax.baja.sys.BDouble;
import javax.baja.sys.BNumber;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStatusNumeric
  extends BStatusValue
{
  public static final Property value = newProperty(0, 0d, null);

  public double getValue() { return getDouble(value); }
  public void setValue(double v) { setDouble(value, v, null); }

  public static final Type TYPE = Sys.loadType(BStatusNumeric.class);

  @Override
  public Type getType() { return TYPE; }

  public BStatusNumeric() {}

  public BStatusNumeric(double v) { setValue(v); }

  public BStatusNumeric(double v, BStatus s)
  {
    setValue(v);
    setStatus(s);
  }

  public static BStatusNumeric make(BNumber n) { return new BStatusNumeric(n.getDouble()); }

  public double getNumeric() { return getValue(); }

  @Override
  public Property getValueProperty() { return value; }

  @Override
  public String toString() { return BDouble.make(getValue()).encodeToString() + " " + getStatus(); }
}
