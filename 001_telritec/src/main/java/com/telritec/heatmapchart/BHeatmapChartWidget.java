/*
 * Registers the heatmap chart widget type with Niagara and supplies the HeatmapChartWidget.js
 * module that renders it in the browser.
 */
package com.telritec.heatmapchart;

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
 * BHeatmapChartWidget is the object that creates the heatmapChart widget.
 */
@NiagaraType
public final class BHeatmapChartWidget
  extends BBaseWidget
  implements BIJavaScript, BIFormFactorMax
{
  
  /**
   * The private constructor makes this the only instance; it is created first, while TYPE and
   * jsInfo are still null, which is harmless only because the constructor is empty.
   */
  public static final BHeatmapChartWidget INSTANCE = new BHeatmapChartWidget();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHeatmapChartWidget.class);
  
  private BHeatmapChartWidget() { }
  
  @Override
  public JsInfo getEvJsInfo(Context c) 
  { 
    return jsInfo; 
  }
  
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://n4EnergyManager/rc/HeatmapChart/HeatmapChartWidget.js"));
}
