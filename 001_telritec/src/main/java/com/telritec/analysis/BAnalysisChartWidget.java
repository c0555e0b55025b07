/*
 * Analysis chart widget singleton that supplies AnalysisWidget.js to BBaseWidget. BBaseWidget
 * returns that module directly on non-station hosts from 4.14, and otherwise only while the
 * licence is active.
 */
package com.telritec.analysis;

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
public final class BAnalysisChartWidget extends BBaseWidget implements BIJavaScript, BIFormFactorMax {

    /**
     * Created during class initialization, before jsInfo is set; getEvJsInfo reads jsInfo at call
     * time.
     */
    public static final BAnalysisChartWidget INSTANCE = new BAnalysisChartWidget();

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BAnalysisChartWidget.class);

    private BAnalysisChartWidget() {}

    public JsInfo getEvJsInfo(Context cx) { return jsInfo; }

    private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://n4EnergyManager/rc/Analysis/AnalysisWidget.js"));

}
