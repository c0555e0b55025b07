package com.telritec.n4energymanager.bindings.debug;

import com.telritec.n4energymanager.util.EV;
import com.tridium.workbench.web.browser.BWebBrowser;
import com.tridium.workbench.web.browser.BWebWidget;
import com.tridium.workbench.web.browser.fx.BFxWebBrowserImpl;

import java.util.Optional;
import java.util.logging.Level;

import javafx.scene.web.WebView;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BWbViewBinding;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * A {@code BMagicDebugger} is a Workbench view binding that enables the context menu
 * of the embedded web browser and logs its user agent.
 * Attach to WebWidget
 * 
 */
@NiagaraType(agent=@AgentOn(types={"workbench:WebWidget"},
defaultAgent=AgentOn.Preference.PREFERRED,
requiredPermissions="rw"))
@NiagaraProperty(
name="url",
type="baja:String",
defaultValue="")
public class BMagicDebugger extends BWbViewBinding {

 /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
 // url
 ////////////////////////////////////////////////////////////////
  
 /**
  * Slot for the baja:String property: 'url'
  */
  public static final Property url = newProperty(0, "", null);
  
 /**
  * Get the baja:String property: 'url'
  */
  public String getUrl() { return getString(url); }
  
 /**
  * Set the baja:String property: 'url'
  */
  public void setUrl(String v) { setString(url, v, null); }
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMagicDebugger.class);

 /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

	
	@Override
	public void started() {
		findAndStartBrowser();
		super.started();
	}

	/**
	 * Reaches the JavaFX WebView inside the parent WebWidget through reflection.
	 * Only runs in Workbench (no station).
	 */
	private void findAndStartBrowser() {
		// Exact type match, so a parent that is a subclass of BWebWidget is skipped, as is a
		// binding with no parent.
		if (this.getParent()!=null && this.getParent().getType().equals(BWebWidget.TYPE)) {
			BWebWidget widget = (BWebWidget) this.getParent();
			// A null station means this runs in Workbench; inside a station nothing is touched.
			if (Sys.getStation() == null) {
				Optional<TypeInfo> typeInfoFromJs = widget.getTypeInfoFromJs();
				EV.LOG.fine("Found web widget ");
				if (typeInfoFromJs.isPresent())
					EV.LOG.fine(typeInfoFromJs.toString());

				try {
					// Reflection chain: widget.browser, then BWebBrowser.impl, then
					// BFxWebBrowserImpl.webView. Each field name must match the platform class
					// exactly, or getField returns null and the next call throws.
					java.lang.reflect.Field browser = FieldUtils.getField(BWebWidget.class, "browser", true);
					browser.setAccessible(true);
					BWebBrowser bWebBrowser = (BWebBrowser) browser.get(widget);
					// The context menu is enabled before the deeper lookups, so it stays enabled
					// even if impl is not the JavaFX one or a later step fails.
					bWebBrowser.setContextMenuEnabled(true);

					java.lang.reflect.Field browserImpl = FieldUtils.getField(BWebBrowser.class, "impl", true);
					browserImpl.setAccessible(true);
					BFxWebBrowserImpl fxWebBrowser = (BFxWebBrowserImpl) browserImpl.get(bWebBrowser);

					java.lang.reflect.Field webView = FieldUtils.getField(BFxWebBrowserImpl.class, "webView", true);
					webView.setAccessible(true);
					WebView view = (WebView) webView.get(fxWebBrowser);

					EV.LOG.fine("User Agent " + view.getEngine().getUserAgent());

				} catch (Exception e) {
					// Any failure, such as a missing field or a wrong cast, is logged only at
					// FINEST, so it is not seen at normal log levels.
					EV.LOG.log(Level.FINEST, e.getMessage(), e);
				}
			}
		}
	}

	// Logs every slot name and value of the component at FINE. Each slot has its own try, so one
	// failing slot does not stop the rest.
	public static void dumpProperties(BComponent component) {
		component.getSlots().stream().forEach(slot -> {
			try {
				EV.LOG.fine(slot.asProperty().getName() + " " + component.get(slot.asProperty()));
			} catch (Exception e) {
				EV.LOG.log(Level.FINEST, e.getMessage(), e);
			}
		});
	}

	/**
	 * Counts the types logged by parent(); it stops after 26.
	 */
	private volatile int typesLogged = 0;

	// Logs the type of the component and of each ancestor, walking up until a null parent or the
	// cap. The counter is never reset, so the 26-type cap covers all calls on this instance
	// together.
	private void parent(BComplex component) {
		if (typesLogged > 25)
			return;
		if (component != null) {
			EV.LOG.fine(component.getType().toString());
			typesLogged++;
			parent(component.getParent());
		}
	}
  
}
