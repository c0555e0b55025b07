/*
 * Registers the LED dial widget type, points it at LedDialWidget.js and gives it the standard
 * add.png icon.
 */
package com.telritec.leddial;

import com.telritec.BBaseWidget;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * BLedDialWidget is the object that creates the ledDial widget.
 */
@NiagaraType
public final class BLedDialWidget
  extends BBaseWidget
  implements BIJavaScript, BIFormFactorMax
{

  public static final BLedDialWidget INSTANCE = new BLedDialWidget();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLedDialWidget.class);
  
  private BLedDialWidget() { }
  
  @Override
  public JsInfo getEvJsInfo(Context c) 
  { 
    return jsInfo; 
  }
  
  /**
   * Created once at class load; the module ORD path must match where the script sits inside the
   * module, folder and file name alike.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://n4EnergyManager/rc/LedDial/LedDialWidget.js"));
 
  /**
   * Returns a framework standard icon looked up by file name rather than an image packaged in this
   * module.
   */
  public BIcon getIcon() { return BIcon.std("add.png"); }
}
