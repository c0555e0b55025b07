/*
 * Registers the ranking chart widget type with Niagara and hands out RankingChartWidget.js as its
 * browser-side script via one shared instance.
 */
package com.telritec.rankingchart;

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
 * BRankingChartWidget is the object that creates the rankingChart widget.
 */
@NiagaraType
public final class BRankingChartWidget
  extends BBaseWidget
  implements BIJavaScript, BIFormFactorMax
{ 
  
  
  public static final BRankingChartWidget INSTANCE = new BRankingChartWidget();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRankingChartWidget.class);
  
  private BRankingChartWidget() { }
  
  @Override
  public JsInfo getEvJsInfo(Context c) 
  { 
    return jsInfo; 
  }
  
  /**
   * Uses a lower-case rankingChart folder; as module resource paths are case-sensitive, renaming
   * either the folder or this string alone would break the lookup.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://n4EnergyManager/rc/rankingChart/RankingChartWidget.js"));
}
