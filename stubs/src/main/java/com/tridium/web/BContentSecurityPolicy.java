/*
 * Stand-in for the Niagara host: the Content-Security-Policy header the web server sends with every response.
 */
package com.tridium.web;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BContentSecurityPolicy
  extends BComponent
{
  public static final Property fontSrc = newProperty(0, "'self' data:", null);
  public static final Property connectSrc = newProperty(0, "'self'", null);

  public static final Type TYPE = Sys.loadType(BContentSecurityPolicy.class);

  @Override
  public Type getType() { return TYPE; }

  public String getFontSrc() { return getString(fontSrc); }

  public void setFontSrc(String v) { setString(fontSrc, v, null); }

  public String getConnectSrc() { return getString(connectSrc); }

  public void setConnectSrc(String v) { setString(connectSrc, v, null); }

  /** The header value: one directive per non-empty source list. */
  public String getHeaderValue()
  {
    StringBuilder b = new StringBuilder();
    if (!getFontSrc().trim().isEmpty()) b.append("font-src ").append(getFontSrc().trim());
    if (!getConnectSrc().trim().isEmpty()) b.append(b.length() > 0 ? "; " : "").append("connect-src ").append(getConnectSrc().trim());
    return b.toString();
  }
}
