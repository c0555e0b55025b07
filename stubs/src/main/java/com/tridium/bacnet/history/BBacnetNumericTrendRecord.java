/*
 * Stand-in for the Niagara host: a numeric trend record read from a BACnet trend log.
 */
package com.tridium.bacnet.history;

import javax.baja.history.BTrendRecord;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetNumericTrendRecord
  extends BTrendRecord
{
  public static final Property value = newProperty(0, 0d, null);

  public double getValue() { return getDouble(value); }
  public void setValue(double v) { setDouble(value, v, null); }

  public static final Type TYPE = Sys.loadType(BBacnetNumericTrendRecord.class);

  @Override
  public Type getType() { return TYPE; }
}
