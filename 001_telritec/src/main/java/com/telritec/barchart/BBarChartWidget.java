/*
 * Registers the bar chart widget type with Niagara and ties it to its browser-side
 * BarChartWidget.js script through a single shared instance.
 */
package com.telritec.barchart;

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
 * BBarChartWidget is the object that creates the barChart widget.
 */
@NiagaraType
public final class BBarChartWidget 
  extends BBaseWidget
  implements BIJavaScript, BIFormFactorMax
{
  
  /**
   * Built before TYPE and jsInfo are assigned, as static fields initialise in textual order, so
   * the private constructor must not read either.
   */
  public static final BBarChartWidget INSTANCE = new BBarChartWidget();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBarChartWidget.class);
  
  private BBarChartWidget() { }
  
  @Override
  public JsInfo getEvJsInfo(Context c) 
  { 
    return jsInfo; 
  }
  
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://n4EnergyManager/rc/BarChart/BarChartWidget.js"));
}
