/*
 * Defines vendor ids and brand names as string constants, groups them into fixed lists, and
 * answers whether a given vendor or brand belongs to a group. Vendor checks compare exactly, while
 * the core-requirement check on brands ignores case; a null argument matches nothing in either.
 * VENDORS is filled by the static block below, which runs after the lists above it are set because
 * static initializers run in textual order.
 */
package com.telritec.n4energymanager.license;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DistributionChannels {
  public static final String VENDOR_CENTRA_LINE = "HoneywellCentraLine";
  public static final String VENDOR_TREND_CONTROLS = "Trend_Control_Systems_Ltd";

  public static final String VENDOR_SAIA_BURGESS_CONTROLS = "SaiaBurgessControls";

  public static final String VENDOR_WEBS_COMFORT_AND_ENERGY = "Honeywell";
  public static final String VENDOR_ALERTON = "Alerton";
  public static final String VENDOR_FOREST_ROCK = "TelriTec";

  public static final String VENDOR_TRIDIUM = "Tridium";
  public static final String VENDOR_COMFORT_ENERGY_PROJECT_AND_SERVICE_CE = "Project_and_Service_CE";


  public static final String BRAND_CENTRALINE = "Centraline";

  public static final String BRAND_SBC = "SBC";
  public static final String BRAND_WEBS = "Webs";
  public static final String BRAND_ALERTON = "Alerton-";

  public static final String BRAND_COMFORT_AND_ENERGY = "ComfortAndEnergy";
  public static final String BRAND_COMFORT_AND_ENERGY_POINT = "ComfortPoint";

  public static final String BRAND_TREND = "Trend";

  /**
   * Honeywell vendors.
   */
  public static final List<String> HONEYWELL_BRANDS = Collections.unmodifiableList(Arrays.asList(
    VENDOR_CENTRA_LINE,
    VENDOR_SAIA_BURGESS_CONTROLS,
    VENDOR_TREND_CONTROLS,
    VENDOR_ALERTON,
    VENDOR_WEBS_COMFORT_AND_ENERGY,
    VENDOR_COMFORT_ENERGY_PROJECT_AND_SERVICE_CE
  ));

  /**
   * Brands exempt from the core license requirement, compared ignoring case.
   */
  public static final List<String> BRANDS_EXEMPT_FROM_CORE_REQUIREMENT = Collections.unmodifiableList(Arrays.asList(
    BRAND_CENTRALINE,
    BRAND_SBC,
    BRAND_WEBS,
    BRAND_ALERTON,

    BRAND_COMFORT_AND_ENERGY,
    BRAND_COMFORT_AND_ENERGY_POINT,

    BRAND_TREND
  ));

  /**
   * Vendors whose maintenance periods are to be exempted.
   * <p>
   * The license does not validate maintenance period for stations with listed brandIds.
   */

  public static final List<String> MAINTENANCE_EXCLUDED_VENDORS = Collections.unmodifiableList(Arrays.asList(
    VENDOR_CENTRA_LINE,
    VENDOR_SAIA_BURGESS_CONTROLS,
    VENDOR_TREND_CONTROLS,
    VENDOR_ALERTON,
    VENDOR_WEBS_COMFORT_AND_ENERGY,
    VENDOR_COMFORT_ENERGY_PROJECT_AND_SERVICE_CE
  ));

  /**
   * Lists all supported vendors.
   */
  public static final List<String> VENDORS;
  /**
   * Exact, case-sensitive match against the six vendors in HONEYWELL_BRANDS, so a vendor id with
   * different letter case returns false.
   */
  public static boolean isHoneywellVendor(String v) {
    return HONEYWELL_BRANDS.stream().anyMatch(n -> n.equals(v));
  }

  /**
   * For example "alerton-" matches BRAND_ALERTON, but "Alerton" does not, since the listed value
   * ends in a hyphen.
   */
  public static boolean isBrandExemptFromCoreRequirement(String brand) {
    return BRANDS_EXEMPT_FROM_CORE_REQUIREMENT.stream().anyMatch(x -> x.equalsIgnoreCase(brand));
  }

  /**
   * MAINTENANCE_EXCLUDED_VENDORS holds the same six vendors as HONEYWELL_BRANDS, so this returns
   * the same result as isHoneywellVendor for every input.
   */
  public static boolean isVendorExemptFromMaintenance(String vendor) {
    return MAINTENANCE_EXCLUDED_VENDORS.stream().anyMatch(v -> v.equals(vendor));
  }


  static {
    // VENDOR_FOREST_ROCK goes first, followed by the HONEYWELL_BRANDS entries in their listed
    // order, giving seven entries.
    ArrayList<String> vendors = new ArrayList<>();
    vendors.add(VENDOR_FOREST_ROCK);
    vendors.addAll(HONEYWELL_BRANDS);
    VENDORS = vendors;
  }

  public static final String LICENSE_FEATURE_NAME = "frEnergyVision";
  public static final String CORE_LICENSE_FEATURE_NAME = "frN4EnergyManagerCore";
  public static final String BRAND_FEATURE_NAME = "brand";
  public static final String BRAND_ID_FEATURE_PROP = "brandId";
}
