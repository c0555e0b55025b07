/*
 * Registers the pie chart widget type and links it to PieChartWidget.js, with the private
 * constructor limiting it to the INSTANCE singleton.
 */
package com.telritec.piechart;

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
 * BPieChartWidget is the object that creates the pieChartWidget
 */
@NiagaraType
public final class BPieChartWidget
  extends BBaseWidget
  implements BIJavaScript, BIFormFactorMax
{
  
  public static final BPieChartWidget INSTANCE = new BPieChartWidget();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPieChartWidget.class);
  
  private BPieChartWidget() { }
  
  /**
   * Ignores the Context and returns the JsInfo made once at class load, so every request gets the
   * same pieChart script module.
   */
  @Override
  public JsInfo getEvJsInfo(Context c) 
  { 
    return jsInfo; 
  }
  
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://n4EnergyManager/rc/pieChart/PieChartWidget.js"));
}
