package com.telritec.n4energymanager.license;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * TYPE is loaded from this interface so Niagara can resolve implementers as this type.
 * enableUsageAnalytics returns a boxed Boolean, so unboxing a null result throws
 * NullPointerException.
 */
@NiagaraType
public interface BIBrandProvider extends BInterface
{
  /**
   * Type.
   */
  Type TYPE = Sys.loadType(BIBrandProvider.class);

  /**
   * @return The brand's logo.
   */
  public BOrd getLogo();

  /**
   * @return The brand's marketing material.
   */
  public BOrd getMarketingMaterial();

  /**
   * @return The company's name
   */
  public String getCompanyName();

  /**
   * @return The company's brandid
   */
  public String getBrandId();

  /**
   * @return The brand's display name
   */
  public String getDisplayName();
    
  /**
   * @return The brand's display name without spaces nor special characters
   */
  public String getNameInCamelCase();
  
  /**
   * @return The brand's Pro floating button label
   */
  public String proLicenceButtonText();
  
  /**
   * @return if the usage analytics should be enabled
   */  
  public Boolean enableUsageAnalytics();

}
