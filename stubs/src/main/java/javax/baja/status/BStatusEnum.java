/*
 * Stand-in for the Niagara host: an enum value with a status.
 */
package javax.baja.status;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStatusEnum
  extends BStatusValue
{
  public static final Property value = newProperty(0, BDynamicEnum.DEFAULT, null);

  public BEnum getValue() { return (BEnum)get(value); }
  public void setValue(BEnum v) { set(value, v, null); }

  public static final Type TYPE = Sys.loadType(BStatusEnum.class);

  @Override
  public Type getType() { return TYPE; }

  public BStatusEnum() {}

  public BStatusEnum(BEnum v) { setValue(v); }

  public BStatusEnum(BEnum v, BStatus s)
  {
    setValue(v);
    setStatus(s);
  }

  public BEnum getEnum() { return getValue(); }

  @Override
  public Property getValueProperty() { return value; }

  @Override
  public String toString() { return getValue() + " " + getStatus(); }
}
