/*
 * Exposes a browser-side report widget as a Niagara type: the one shared INSTANCE returns, from
 * getEvJsInfo, the module ord of report.js, which the client loads to draw the widget.
 */
package com.telritec.report;

import com.telritec.BBaseWidget;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

@NiagaraType
public final class BReportWidget	extends BBaseWidget
		implements BIJavaScript, BIFormFactorMax
{
	public static final BReportWidget INSTANCE = new BReportWidget();
	public Type getType() { return TYPE; } public static final Type TYPE = Sys.loadType(BReportWidget.class);
	private BReportWidget() { } 
	/**
	 * jsInfo is read at each call, after class setup has set it, even though it is declared below
	 * INSTANCE.
	 */
	public JsInfo getEvJsInfo(Context cx) { return jsInfo; }
	
  private static final JsInfo jsInfo =
    JsInfo.make(BOrd.make("module://n4EnergyManager/rc/report/report.js"));
}
