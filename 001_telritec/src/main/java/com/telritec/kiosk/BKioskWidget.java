/*
 * Registers the kiosk widget type and serves KioskWidget.js as its script, giving out one shared
 * instance.
 */
package com.telritec.kiosk;

import com.telritec.BBaseWidget;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * BKioskWidget is the object that creates the kiosk widget.
 */
@NiagaraType
public final class BKioskWidget
  extends BBaseWidget
  implements BIJavaScript, BIFormFactorMax
{
  
  public static final BKioskWidget INSTANCE = new BKioskWidget();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BKioskWidget.class);
  
  private BKioskWidget() { }
  
  @Override
  public JsInfo getEvJsInfo(Context c) 
  { 
    // Returns the cached JsInfo without consulting the Context, so the script is the same for
    // every user and session.
    return jsInfo;
  }
  
  /**
   * Built once at class load from a module ORD and reused for every request.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://n4EnergyManager/rc/Kiosk/KioskWidget.js"));
}
