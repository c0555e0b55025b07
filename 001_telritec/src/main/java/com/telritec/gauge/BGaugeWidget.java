/*
 * Registers the gauge widget type and links it to GaugeWidget.js, with one shared instance as the
 * only way to obtain the widget.
 */
package com.telritec.gauge;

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
 * BGaugeWidget is the object that creates the gauge widget.
 */
@NiagaraType
public final class BGaugeWidget
  extends BBaseWidget
  implements BIJavaScript, BIFormFactorMax
{
  
  public static final BGaugeWidget INSTANCE = new BGaugeWidget();
  public Type getType() { return TYPE; }
  /**
   * Sys.loadType hooks this class into the Niagara type registry; getType returns this value so
   * each instance reports the same registered type.
   */
  public static final Type TYPE = Sys.loadType(BGaugeWidget.class);
  
  private BGaugeWidget() { }
  
  @Override
  public JsInfo getEvJsInfo(Context c) 
  { 
    return jsInfo; 
  }
  
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://n4EnergyManager/rc/Gauge/GaugeWidget.js"));
}
