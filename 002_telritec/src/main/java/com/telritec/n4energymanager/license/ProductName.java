/*
 * Holds the active brand provider in a static field and exposes its display name, escaped name,
 * camel-case name and a JSON summary of its product information. The field stays null until
 * BrandService.setBrandInformation calls updateProductInformation, and every getter dereferences
 * it, so calling any of them earlier throws NullPointerException.
 */
package com.telritec.n4energymanager.license;

import com.tridium.json.JSONObject;

import javax.baja.naming.SlotPath;

public final class ProductName {

  private static BIBrandProvider brand;

  private ProductName() {
  }

  public static String get() {
    return brand.getDisplayName();
  }

  public static String getEscaped() {
    // SlotPath.escape turns characters that are invalid in Niagara slot names, such as spaces,
    // into escape sequences.
    return SlotPath.escape(brand.getDisplayName());
  }

  public static String getCamelCase() {
    return brand.getNameInCamelCase();
  }

  /**
   * On this final class, protected access reaches only classes in the same package, such as
   * BrandService.
   */
  protected static void updateProductInformation(BIBrandProvider brandInformation) {
    brand = brandInformation;
  }
  public static boolean enableUsageAnalytics(){
    return brand.enableUsageAnalytics();
  }

  public static JSONObject getProductInformation(){

    JSONObject productInfo = new JSONObject();
    // Keys are the JSON_* constants below, and every value is read from the provider again on each
    // call.
    productInfo.put(JSON_LOGO_PROPERTY_NAME, brand.getLogo());
    productInfo.put(JSON_NAME_PROPERTY_NAME, brand.getNameInCamelCase());
    productInfo.put(JSON_DISPLAY_NAME_PROPERTY_NAME, brand.getDisplayName());
    productInfo.put(JSON_PRO_BUTTON_TEXT_PROPERTY_NAME, brand.proLicenceButtonText());
    productInfo.put(JSON_COMPANY_NAME_PROPERTY_NAME, brand.getCompanyName());
    productInfo.put(JSON_ENABLE_USAGE_ANALYTICS_PROPERTY_NAME, brand.enableUsageAnalytics());
    productInfo.put(JSON_MARKETING_MATERIAL_PROPERTY_NAME,brand.getMarketingMaterial());
    return productInfo;

  }
  private static final String JSON_LOGO_PROPERTY_NAME = "logo";
  private static final String JSON_NAME_PROPERTY_NAME = "name";
  private static final String JSON_DISPLAY_NAME_PROPERTY_NAME = "displayName";
  private static final String JSON_PRO_BUTTON_TEXT_PROPERTY_NAME = "proButtonText";
  private static final String JSON_COMPANY_NAME_PROPERTY_NAME = "companyName";
  private static final String JSON_ENABLE_USAGE_ANALYTICS_PROPERTY_NAME = "enableUsageAnalytics";
  private static final String JSON_MARKETING_MATERIAL_PROPERTY_NAME = "marketingMaterial";


}
