/*
 * Stand-in for the Niagara host: the service holding the platform services (e.g. SystemService).
 */
package com.tridium.platform;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPlatformServiceContainer
  extends BComponent
  implements BIService
{
  public static final Type TYPE = Sys.loadType(BPlatformServiceContainer.class);

  @Override
  public Type getType() { return TYPE; }

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
}
