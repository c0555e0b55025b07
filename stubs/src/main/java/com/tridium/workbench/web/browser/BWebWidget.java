/*
 * Stand-in for the Niagara host: a Px widget showing a browser widget page, named by its js view ord
 * ("view:module:Type"), with the page widget's properties as dynamic slots. Started in the Workbench,
 * its browser loads the page from the station's web server.
 */
package com.tridium.workbench.web.browser;

import java.util.Optional;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.web.BWebService;

public class BWebWidget
  extends BWidget
{
  public static final Property js = newProperty(0, "", null);

  public String getJs() { return getString(js); }
  public void setJs(String v) { setString(js, v, null); }

  public static final Type TYPE = Sys.loadType(BWebWidget.class);

  @Override
  public Type getType() { return TYPE; }

  private final BWebBrowser browser = new BWebBrowser();

  /** The registered type of the page widget the js ord names, if the registry knows it. */
  public Optional<TypeInfo> getTypeInfoFromJs()
  {
    String spec = getJs().startsWith("view:") ? getJs().substring(5) : getJs();
    return Sys.getRegistry().hasType(spec) ? Optional.of(Sys.getRegistry().getType(spec)) : Optional.empty();
  }

  public BWebBrowser getBrowser() { return browser; }

  @Override
  public void started() throws Exception
  {
    if (Sys.isStation() || getJs().isEmpty()) return;
    BWebService web = (BWebService)Sys.getService(BWebService.TYPE);
    browser.load("http://127.0.0.1:" + web.getHttpPort().getBindingPort() + "/ord?station:%7Cslot:/%7C" + getJs());
  }
}
