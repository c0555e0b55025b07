/*
 * Registers the menu builder widget type and serves MenuBuilderWidget.js for it; unlike the chart
 * widgets it implements the history-agent and collection-support interfaces instead of
 * BIJavaScript and BIFormFactorMax.
 */
package com.telritec.menubuilder;

import com.telritec.BBaseWidget;
import com.tridium.web.BICollectionSupport;

import javax.baja.history.BIChartableHistoryAgent;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.JsInfo;

/**
 * BMenuBuilderWidget is the object that creates the MenuBuilder widget.
 */
@NiagaraType
public final class BMenuBuilderWidget 
  extends BBaseWidget
  implements BIChartableHistoryAgent, BICollectionSupport
{
  public static final BMenuBuilderWidget INSTANCE = new BMenuBuilderWidget();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMenuBuilderWidget.class);
  
  private BMenuBuilderWidget() { }
  
  /**
   * Delegates to getEvJsInfo so both lookups return the same script; changing the path only in
   * jsInfo updates both.
   */
  @Override
  public JsInfo getJsInfo(Context c) 
  {
    return getEvJsInfo(c);
  }

  @Override
  public JsInfo getEvJsInfo(Context c) 
  {
    return jsInfo;
  }
  
  private static final JsInfo jsInfo =
    JsInfo.make(BOrd.make("module://n4EnergyManager/rc/MenuBuilder/MenuBuilderWidget.js"));
}
