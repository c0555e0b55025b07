/*
 * Test widget singleton that supplies TestWidget.js to BBaseWidget. BBaseWidget.getJsInfo returns
 * that module directly on non-station hosts from 4.14, and otherwise only while the energy manager
 * licence is active.
 */
package com.telritec;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * BTestWidget - Singleton.
 */
@NiagaraType
public final class BTestWidget extends BBaseWidget implements BIJavaScript, BIFormFactorMax
{

    public static final BTestWidget INSTANCE = new BTestWidget();

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestWidget.class);

    private BTestWidget() {}

    /**
     * Ignores the context and hands back one shared JsInfo.
     */
    public JsInfo getEvJsInfo(Context cx) { return jsInfo; }
    
    private static final JsInfo jsInfo = JsInfo.make(BOrd.make("module://n4EnergyManager/rc/widgetJS/js/TestWidget.js"));

}
