/*
 * Stand-in for the Niagara host: a numeric trend record kept at 64-bit precision.
 */
package com.tridium.history;

import javax.baja.history.BNumericTrendRecord;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNumeric64BitTrendRecord
  extends BNumericTrendRecord
{
  public static final Type TYPE = Sys.loadType(BNumeric64BitTrendRecord.class);

  @Override
  public Type getType() { return TYPE; }
}
