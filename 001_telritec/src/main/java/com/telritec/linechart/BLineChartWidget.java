/*
 * Registers the line chart widget type with Niagara and ties it to LineChartWidget.js through one
 * shared instance.
 */
package com.telritec.linechart;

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
 * BLineChartWidget is the object that creates the lineChart widget.
 */
@NiagaraType
public final class BLineChartWidget 
  extends BBaseWidget
  implements BIJavaScript, BIFormFactorMax
{
  /**
   * Initialised before TYPE and jsInfo because static fields run in declaration order, so anything
   * added to the private constructor must not depend on them.
   */
  public static final BLineChartWidget INSTANCE = new BLineChartWidget();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLineChartWidget.class);
  
  private BLineChartWidget() { }
  
  @Override
  public JsInfo getEvJsInfo(Context c) 
  {
    return jsInfo;
  }
  
  private static final JsInfo jsInfo =
    JsInfo.make(BOrd.make("module://n4EnergyManager/rc/LineChart/LineChartWidget.js"));
}
