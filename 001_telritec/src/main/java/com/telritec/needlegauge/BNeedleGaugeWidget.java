/*
 * Registers the needle gauge widget type with Niagara and supplies the NeedleGaugeWidget.js module
 * for it through a single instance.
 */
package com.telritec.needlegauge;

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
 * BNeedleGaugeWidget is the object that creates the needleGauge widget.
 */
@NiagaraType
public final class BNeedleGaugeWidget
  extends BBaseWidget
  implements BIJavaScript, BIFormFactorMax
{
  public static final BNeedleGaugeWidget INSTANCE = new BNeedleGaugeWidget();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNeedleGaugeWidget.class);
  
  private BNeedleGaugeWidget() { }
  
  @Override
  public JsInfo getEvJsInfo(Context c) 
  { 
    return jsInfo; 
  }
  
  /**
   * The folder segment is lower-case needleGauge, unlike the type name; module paths are
   * case-sensitive, so it must match the packaged folder exactly.
   */
  private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://n4EnergyManager/rc/needleGauge/NeedleGaugeWidget.js"));
}
