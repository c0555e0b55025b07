package com.telritec;

import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.EvLog;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BServiceContainer;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

@NiagaraType
/**
 * BBaseWidget is a helper super class when creating new javascript widgets in n4EnergyManager
 * <p>- It extends BSingleton
 * <p>- It implements BIJavaScript and BIFormFactorMax
 * <p>- Subclasses supply their javascript module through getEvJsInfo(); when the licence
 * is not active, a "not licenced" widget is shown instead.
 */
public abstract class BBaseWidget extends BSingleton implements BIJavaScript, BIFormFactorMax {
//region constructors & types

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BBaseWidget.class);

    protected BBaseWidget() {}

    // endregion

    //region methods

    // Subclasses provide their module through getEvJsInfo; this applies the licence check
    @Override
    public JsInfo getJsInfo(Context cx) {
        // Outside a station on minor version 14 or later, the licence is never checked and the
        // widget's own module is always returned.
        if((Sys.getBajaVersion().minor() >= 14) && (!Sys.isStation())){ //minor 14 is 4.14
            return getEvJsInfo(cx);
        }

        // Inside a station, or on earlier versions, the module is served only while the licence
        // manager reports an active licence.
        boolean isLicenced = isLicenced();

        if(isLicenced){
            return getEvJsInfo(cx);
        }

        EvLog.trace("EV UNLICENSED");
        // Failing to find or add the service ends here too, so the caller gets the not licenced
        // widget rather than an exception.
        return SYSTEM_UNLICENSED_WIDGET;
    }

    /**
     * ONLY Override this in your subclass
     * @return the javascript module of the widget
     */
    public abstract JsInfo getEvJsInfo(Context cx);

    private static final JsInfo SYSTEM_UNLICENSED_WIDGET = JsInfo.make(BOrd.make("module://n4EnergyManager/rc/licence/NotLicencedWidget.js"));

    /**
     * Returns false when the service can neither be found nor added.
     */
    private static boolean isLicenced(){
        BN4EnergyManager service = getEnergyVisionService();

        if(service != null){
            boolean licenseActive = service.getLicenseManager().getLicenseActive();
            return licenseActive;
        }

        return false;
    }

    /**
     * A missing service is logged and turned into null so the caller can try adding one.
     */
    private static BN4EnergyManager getService(){

        try{
            return (BN4EnergyManager) Sys.getService(BN4EnergyManager.TYPE);
        } catch (ServiceNotFoundException err){
            EV.logException(err);
            EvLog.trace(err.getMessage());
        }

        return null;
    }

    // Adds the service to the station's Services container when it is missing
    private static BN4EnergyManager getEnergyVisionService(){
        BN4EnergyManager evService = getService();
        if(evService != null){
            return evService;
        }

        BN4EnergyManager newService = new BN4EnergyManager();

        try{
            // The new instance is added under its type name, then looked up again. Any failure
            // here leaves evService null.
            BServiceContainer service = (BServiceContainer) BOrd.make("station:|slot:/Services").get();
            service.add(BN4EnergyManager.TYPE.getTypeName(), newService);
            evService = getService();
        }
        catch(Exception e){
            EV.logException(e);
            EvLog.trace(e.getMessage());
        }

        return evService;

    }

    // endregion

}
