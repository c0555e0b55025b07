/*
 * Stand-in for the Niagara host: the JavaFX web browser: a javafx.scene.web.WebView made on the JavaFX
 * thread when a page is first loaded. JavaFX (org.openjfx:javafx-web) is on the Workbench's class path,
 * not the host's, so it is reached by reflection; where it cannot start (no display) no view is made.
 */
package com.tridium.workbench.web.browser.fx;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFxWebBrowserImpl
  extends BObject
{
  private static final Logger LOG = Logger.getLogger("workbench.browser");
  private static boolean fxStarted;

  public static final Type TYPE = Sys.loadType(BFxWebBrowserImpl.class);

  @Override
  public Type getType() { return TYPE; }

  private volatile Object webView;

  /** The WebView (a javafx.scene.web.WebView), null until a page is loaded. */
  public Object getWebView() { return webView; }

  /** Loads the page in the view, making the view first. */
  public void load(String url)
  {
    try
    {
      CompletableFuture<Object> done = new CompletableFuture<>();
      fx(() -> {
        try
        {
          if (webView == null) webView = Class.forName("javafx.scene.web.WebView").getConstructor().newInstance();
          Object engine = webView.getClass().getMethod("getEngine").invoke(webView);
          engine.getClass().getMethod("load", String.class).invoke(engine, url);
          done.complete(webView);
        }
        catch (Throwable t) { done.completeExceptionally(t); }
      });
      done.get(30, TimeUnit.SECONDS);
    }
    catch (Throwable e)
    {
      LOG.warning("No JavaFX web view for " + url + ": " + (e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e));
    }
  }

  /** Runs the work on the JavaFX thread, starting JavaFX the first time. */
  private static synchronized void fx(Runnable work) throws Exception
  {
    Class<?> platform = Class.forName("javafx.application.Platform");
    if (fxStarted) platform.getMethod("runLater", Runnable.class).invoke(null, work);
    else
    {
      platform.getMethod("startup", Runnable.class).invoke(null, work);
      platform.getMethod("setImplicitExit", boolean.class).invoke(null, false);
      fxStarted = true;
    }
  }
}
