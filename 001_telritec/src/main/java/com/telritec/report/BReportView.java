/*
 * Exposes a browser-side report view as a Niagara type: its single shared INSTANCE gives, through
 * getEvJsInfo, the module ord of reportView.js, the script the client loads to render it.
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
public final class BReportView	extends BBaseWidget
		implements BIJavaScript, BIFormFactorMax
{
	public static final BReportView INSTANCE = new BReportView();
	public Type getType() { return TYPE; } public static final Type TYPE = Sys.loadType(BReportView.class);
	/**
	 * Private so that INSTANCE stays the only object of this type.
	 */
	private BReportView() { } 
	public JsInfo getEvJsInfo(Context cx) { return jsInfo; }
	
  private static final JsInfo jsInfo =
    JsInfo.make(BOrd.make("module://n4EnergyManager/rc/report/reportView.js"));
}
