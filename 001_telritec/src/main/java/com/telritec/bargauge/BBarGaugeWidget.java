/*
 * Registers the bar gauge widget type with Niagara and hands back the BarGaugeWidget.js module
 * whenever the widget's script is asked for.
 */
package com.telritec.bargauge;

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
 * BBarGaugeWidget is the object that creates the barGauge widget.
 */
@NiagaraType
public final class BBarGaugeWidget
  extends BBaseWidget
  implements BIJavaScript, BIFormFactorMax
{
  
  public static final BBarGaugeWidget INSTANCE = new BBarGaugeWidget();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBarGaugeWidget.class);
  
  private BBarGaugeWidget() { }
  
  @Override
  public JsInfo getEvJsInfo(Context c) 
  { 
    return jsInfo;
  }
  
  /**
   * Built once when the class loads and shared by every call, so the Context passed to getEvJsInfo
   * never changes which script is used.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://n4EnergyManager/rc/BarGauge/BarGaugeWidget.js"));
}
