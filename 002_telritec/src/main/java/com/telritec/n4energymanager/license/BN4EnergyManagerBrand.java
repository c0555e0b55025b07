/*
 * Brand provider component that answers the BIBrandProvider interface with fixed values: display
 * and camel-case names, a company name, the pro upgrade button text, a brand id, module ords for
 * the logo and marketing graphic, and an analytics switch. It holds no state and every call
 * returns the same value.
 */
package com.telritec.n4energymanager.license;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BN4EnergyManagerBrand extends BComponent implements BIBrandProvider
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.telritec.n4energymanager.license.BN4EnergyManagerBrand(4097588183)1.0$ @*/


  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BN4EnergyManagerBrand.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    @Override
    public String getDisplayName() {
        return "N4 Energy Manager";
    }

    @Override
    public String getNameInCamelCase() {
        return "n4EnergyManager";
    }

    @Override
    public BOrd getMarketingMaterial() { return BOrd.make("module://n4EnergyManager/com/telritec/n4energymanager/icons/marketing-material.svg"); }

    @Override
    public String getCompanyName() { return "northwindSystems"; }

    @Override
    public String proLicenceButtonText() { return "Upgrade To Pro"; }

    @Override
    public String getBrandId(){
        return "TridiumEMEA";
    }

    /**
     * Returns a boxed Boolean that is always true here, so callers that unbox it never meet null.
     */
    @Override
    public Boolean enableUsageAnalytics(){
        return true;
    }

    @Override
    public BOrd getLogo(){
        return BOrd.make("module://n4EnergyManager/com/telritec/n4energymanager/icons/logo-text.svg");
    }

}
