/*
 * Maps each brand provider found in the type registry, scanned once at class load, to its brand
 * id, and passes the one selected by name to ProductName.
 */
package com.telritec.n4energymanager.license;

import java.util.HashMap;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;

public class BrandService {

  private static final HashMap<String, BIBrandProvider> brandNameMap = new HashMap<>();
  private static final BIBrandProvider N4EM = new BN4EnergyManagerBrand();

  static {
    for (TypeInfo concreteType : Sys.getRegistry().getConcreteTypes(BIBrandProvider.TYPE.getTypeInfo())) {
      BIBrandProvider providerClass = (BIBrandProvider) concreteType.getInstance();
      // A later provider with the same brand id replaces the earlier one.
      brandNameMap.put(providerClass.getBrandId(), providerClass);
    }
  }

  private BrandService() {

  }

  public static void setBrandInformation(String name) {
    // An unknown or null name falls back to N4EM.
    ProductName.updateProductInformation(brandNameMap.getOrDefault(name, N4EM));
  }
}
