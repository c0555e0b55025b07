/*
 * Creates each license tier and runs its init before returning it, since LicenseTierImpl.features
 * throws until init has marked the tier complete.
 */
package com.telritec.n4energymanager.license.tiers;

import com.telritec.n4energymanager.license.LicenseTier;

import java.time.Instant;

public class LicenseTierFactory {

  public static LicenseTier allDisabled() {return initialise(new LicenseTierImpl.AllFeaturesDisabled());}

  public static LicenseTier freeTier() {
    return initialise(new LicenseTierImpl.FreeTier());
  }

  /**
   * ProTier's constructor already runs init, so initialise runs it a second time; add keys
   * features by name, so the second pass replaces entries instead of duplicating them.
   */
  public static LicenseTier proTier(int meterLimit, boolean unlimitedExcelReporting) {
    return initialise(new LicenseTierImpl.ProTier(meterLimit, unlimitedExcelReporting));
  }

  public static LicenseTier proTier(int meterLimit, boolean unlimitedExcelReporting, int weatherLocationsLimit) {
    return initialise(new LicenseTierImpl.ProTier(meterLimit, unlimitedExcelReporting, weatherLocationsLimit));
  }

  /**
   * Every feature of this tier expires at the given instant.
   */
  public static LicenseTier proTimeRestrictedTier(Instant expiry) {
    return initialise(new LicenseTierImpl.TimeLimtedPro(expiry));
  }

  public static LicenseTier proMaintenanceRestrictedTier(Instant expiry) {
    return initialise(new LicenseTierImpl.MaintenancePro(expiry));
  }

  public static LicenseTier randomiseAggregatorData() {
    return initialise(new LicenseTierImpl.RandomisedDataTier());
  }

  private static LicenseTier initialise(LicenseTierImpl impl) {
    impl.init();
    return impl;
  }
}
