/*
 * Base for singletons whose JavaScript module is fixed once at construction. A subclass passes a
 * bare script name, and the constructor resolves it to a module JsInfo. getJsInfo then returns
 * that same object for every context, with no licence check.
 */
package com.telritec;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

@NiagaraType
public abstract class BWidget extends BSingleton implements BIJavaScript, BIFormFactorMax {

//region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BWidget.class);

//endregion Type

    private final JsInfo JSINFO;
    protected BWidget(String jsName){
        JSINFO = makeJsInfo(jsName);
    }

    public JsInfo getJsInfo(Context context) { return JSINFO; }

    private static JsInfo makeJsInfo(String jsName){
        final String relativePath = String.format("rc/js/%s.js", jsName);
        return JsInfo.make(getModuleOrd(relativePath));
    }

    private static BOrd getModuleOrd(String path){
        return BOrd.make(String.format("module://n4EnergyManager/%s", path));
    }
}
