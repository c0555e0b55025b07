/*
 * Stand-in for the Niagara host: the licence database. It knows only the host's own brand feature
 * (Tridium:brand, brandId "Tridium"); every other feature is refused, always.
 */
package javax.baja.license;

import java.util.Collections;

public final class LicenseManager
{
  public static final LicenseManager INSTANCE = new LicenseManager();

  private static final Feature BRAND = new Feature("Tridium", "brand", Long.MAX_VALUE, Collections.singletonMap("brandId", "Tridium"));

  private LicenseManager() {}

  public Feature getFeature(String vendor, String name)
    throws FeatureNotLicensedException, LicenseDatabaseException
  {
    if (BRAND.getVendorName().equalsIgnoreCase(vendor) && BRAND.getFeatureName().equalsIgnoreCase(name)) return BRAND;
    throw new FeatureNotLicensedException(vendor + ":" + name);
  }

  public Feature checkFeature(String vendor, String name)
    throws FeatureNotLicensedException, LicenseDatabaseException
  {
    return getFeature(vendor, name);
  }

  public Feature[] getFeatures() { return new Feature[] { BRAND }; }

}
