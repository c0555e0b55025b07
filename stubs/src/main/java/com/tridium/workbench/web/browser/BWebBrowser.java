/*
 * Stand-in for the Niagara host: the Workbench's web browser, done by its JavaFX implementation.
 */
package com.tridium.workbench.web.browser;

import com.tridium.workbench.web.browser.fx.BFxWebBrowserImpl;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWebBrowser
  extends BObject
{
  public static final Type TYPE = Sys.loadType(BWebBrowser.class);

  @Override
  public Type getType() { return TYPE; }

  private final BFxWebBrowserImpl impl = new BFxWebBrowserImpl();
  private boolean contextMenuEnabled;

  public boolean isContextMenuEnabled() { return contextMenuEnabled; }

  public void setContextMenuEnabled(boolean enabled) { contextMenuEnabled = enabled; }

  public void load(String url) { impl.load(url); }

  public BFxWebBrowserImpl getImpl() { return impl; }
}
