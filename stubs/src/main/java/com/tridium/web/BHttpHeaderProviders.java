/*
 * Stand-in for the Niagara host: the web service's folder of HTTP response header providers.
 */
package com.tridium.web;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHttpHeaderProviders
  extends BComponent
{
  public static final Property contentSecurityPolicy = newProperty(0, new BContentSecurityPolicy(), null);

  public static final Type TYPE = Sys.loadType(BHttpHeaderProviders.class);

  @Override
  public Type getType() { return TYPE; }

  public BContentSecurityPolicy getContentSecurityPolicy() { return (BContentSecurityPolicy)get(contentSecurityPolicy); }

  public void setContentSecurityPolicy(BContentSecurityPolicy v) { set(contentSecurityPolicy, v, null); }
}
