/*
 * Stand-in for the Niagara host: the platform's system settings (locale).
 */
package com.tridium.platform;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSystemPlatformService
  extends BComponent
{
  public static final Property locale = newProperty(0, "", null);

  public String getLocale() { return getString(locale); }
  public void setLocale(String v) { setString(locale, v, null); }

  public static final Type TYPE = Sys.loadType(BSystemPlatformService.class);

  @Override
  public Type getType() { return TYPE; }
}
