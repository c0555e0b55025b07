/*
 * Stand-in for the Niagara host: driver utilities.
 */
package com.tridium.driver.util;

import javax.baja.sys.BComplex;
import javax.baja.sys.Type;

public final class DrUtil
{
  private DrUtil() {}

  /** The nearest ancestor of the complex that is of the type, or null. */
  public static BComplex getParent(BComplex c, Type type)
  {
    for (BComplex p = c == null ? null : c.getParent(); p != null; p = p.getParent())
      if (p.getType().is(type)) return p;
    return null;
  }
}
