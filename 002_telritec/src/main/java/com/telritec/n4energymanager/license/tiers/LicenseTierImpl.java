/*
 * Defines the license tiers, each a set of features keyed by feature name, plus a tier number and
 * a display name. A subclass fills the set in init through add and must end init with
 * initComplete, because features, and toString through it, throw a RuntimeException until that
 * flag is set. LicenseTierFactory creates the tiers and calls init; TimeLimtedPro and
 * MaintenancePro build nothing in their constructors, while ProTier also runs init from its own.
 * Tiers differ in which features they list, their export flags and limits, and their expirations.
 */
package com.telritec.n4energymanager.license.tiers;

import com.telritec.n4energymanager.license.BFeatureName;
import com.telritec.n4energymanager.license.EmLicenseUtil;
import com.telritec.n4energymanager.license.EnergyMangerFeature;
import com.telritec.n4energymanager.license.LicenseTier;
import com.telritec.n4energymanager.license.NavigationMenu;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.sys.BAbsTime;

abstract class LicenseTierImpl implements LicenseTier {

  /**
   * Keyed by feature name, so adding a feature whose name is already present replaces the earlier
   * one.
   */
  private final Map<BFeatureName, EnergyMangerFeature> features        = new HashMap<>();
  private       boolean                                initComplete    = false;

  @Override
  public final List<EnergyMangerFeature> features() {
    requireInitialised();
    // Copied into a new list, so later adds don't show in the returned list; order follows the
    // HashMap, not the order of add.
    return Collections.unmodifiableList(new ArrayList<>(features.values()));
  }

  protected final void add(EnergyMangerFeature f) {
    this.features.put(f.getName(), f);
  }

  abstract void init();

  void initComplete() {
    initComplete = true;
  }

  private void requireInitialised() {
    if (!initComplete) {
      throw new RuntimeException("License  Tier is not initialised. invoke initComplete()");
    }
  }

  @Override
  public String toString() {
    return String.format("LicenseTier[tier = %d name = %s featureCount = %d]",
        tier(),
        name(),
        features().size());
  }


  /*********************************************************************************************************************
   *   Tier Implementations
   ********************************************************************************************************************/

  static final class AllFeaturesDisabled extends LicenseTierImpl {

    @Override
    void init() {
      // Every feature name gets an expired feature with no attributes, so each exists but none is
      // active.
      BFeatureName.values().forEach((name) -> { add(new FeatureBuilder().name(name).expired().build()); });
      initComplete();
    }

    @Override
    public int tier() {return Integer.MIN_VALUE;}

    @Override
    public String name() {return "Disabled Tier";}
  }

  static final class FreeTier extends LicenseTierImpl {
    @Override
    void init() {
      // Chart features allow PDF and PNG but not CSV, and never expire.
      add(new FeatureBuilder().name(BFeatureName.lineChart).pdf(true).png(true).csv(false).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.pieChart).pdf(true).png(true).csv(false).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.barChart).pdf(true).png(true).csv(false).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.rankingChart).pdf(true).png(true).csv(false).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.stackedBarChart).pdf(true).png(true).csv(false).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.regressionAnalysis).pdf(true).png(true).csv(false).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.heatmap).pdf(true).png(true).csv(false).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.dials).noExpiration().build());
      // Aggregators get a limit of 3, the navigation menu a limit of 10 with its file set to the
      // demo menu path, and kiosk mode a limit of 3.
      add(new FeatureBuilder().name(BFeatureName.aggregators).limit(3).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.navigationMenu).with("file",NavigationMenu.DEMO_MENU_PATH_ORD.encodeToString()).limit(10).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.kioskMode).limit(3).noExpiration().build());
      initComplete();
    }

    @Override
    public int tier() {
      return 1;
    }

    @Override
    public String name() {
      return "Free Tier";
    }
  }

  static final class ProTier extends LicenseTierImpl {

    ProTier(int meterLimit, boolean unlimitedExcelReporting) {
      this.meterLimit = meterLimit;
      this.excelReporting = unlimitedExcelReporting;
      init();
    }

    ProTier(int meterLimit, boolean unlimitedExcelReporting, int weatherLocationsLimit) {
      this.meterLimit = meterLimit;
      this.excelReporting = unlimitedExcelReporting;
      this.weatherLocationsLimit = weatherLocationsLimit;
      init();
    }

    @Override
    void init() {
      // These charts set only csv; pdf and png are left absent rather than false, while
      // regressionAnalysis and etAnalysis below set all three.
      add(new FeatureBuilder().name(BFeatureName.lineChart).csv(true).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.pieChart).csv(true).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.barChart).csv(true).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.rankingChart).csv(true).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.stackedBarChart).csv(true).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.heatmap).csv(true).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.dials).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.regressionAnalysis).csv(true).pdf(true).png(true).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.etAnalysis).csv(true).pdf(true).png(true).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.dataQuality).noExpiration().build());
      // The aggregator limit is the caller's meterLimit; navigation menu, kiosk mode and batch
      // reporting get Integer.MAX_VALUE, and the navigation menu file is "*".
      add(new FeatureBuilder().name(BFeatureName.aggregators).limit(meterLimit).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.navigationMenu).with("file", "*").unlimited().noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.kioskMode).unlimited().noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.batchReporting).unlimited().noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.anomalyModel).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.estateView).csv(true).noExpiration().build());
      add(new FeatureBuilder().name(BFeatureName.leaderBoardChart).csv(true).noExpiration().build());
      // Excel reporting is listed only when the flag is true; otherwise it is absent, not expired.
      if (excelReporting) {
        add(new FeatureBuilder().name(BFeatureName.excelReporting).unlimited().noExpiration().build());
      }
      // Zero, the default left by the two-argument constructor, leaves weather out; any other
      // value, negatives included, becomes its limit.
      if (weatherLocationsLimit != 0) {
        add(new FeatureBuilder().name(BFeatureName.weather).limit(weatherLocationsLimit).noExpiration().build());
      }
      initComplete();
    }

    @Override
    public int tier() {
      return 2;
    }

    @Override
    public String name() {
      return "Pro Tier";
    }

    private int meterLimit;
    private int weatherLocationsLimit = 0;
    private boolean excelReporting;
  }


  /**
   * Tier that flags aggregator data to be randomised.
   */
  static final class RandomisedDataTier extends LicenseTierImpl {

    @Override
    void init() {
      // Only the aggregators feature is listed, carrying randomise=true and no expiry.
      add(new FeatureBuilder().name(BFeatureName.aggregators).with("randomise", true).noExpiration().build());
      initComplete();
    }

    @Override
    public int tier() {
      return 3;
    }

    @Override
    public String name() {
      return null;
    }
  }

  final static class TimeLimtedPro extends LicenseTierImpl {
    private final Instant expiration;

    TimeLimtedPro(Instant expiration) {
      this.expiration = expiration;
    }

    @Override
    void init() {
      // Each listed feature expires at the given instant and carries no attributes, so no limits
      // or export flags are set.
      BFeatureName.values().forEach((name) -> {
        // the feature with ordinal 15 is excluded from this tier
        if (name.getOrdinal() != 15) { add(new FeatureBuilder().name(name).expiresAt(expiration).build()); }
      });
      initComplete();
    }

    @Override
    public int tier() {
      // Same number as MaintenancePro, so tier() alone does not tell these two apart.
      return 999;
    }

    @Override
    public String name() {
      return "Time Limited Pro ";
    }
  }

  final static class MaintenancePro extends LicenseTierImpl {
    private final Instant expiration;

    MaintenancePro(Instant expiration) {
      this.expiration = expiration;
    }

    @Override
    void init() {
      // toEpochMilli throws ArithmeticException for instants as far out as Instant.MAX or
      // Instant.MIN, so the expiry passed in must be a real date.
      if (EmLicenseUtil.isMaintenanceInvalid(BAbsTime.make(expiration.toEpochMilli()))) {
        // When EmLicenseUtil reports maintenance as invalid, every feature but the excluded one is
        // listed already expired.
        BFeatureName.values().forEach((name) -> {
          // the feature with ordinal 15 is excluded from this tier
          if (name.getOrdinal() != 15) { add(new FeatureBuilder().name(name).expired().build()); }
        });
      }
      else {
        // Otherwise only excel reporting is listed, with no attributes, active until the
        // maintenance expiry.
        add(new FeatureBuilder().name(BFeatureName.excelReporting).expiresAt(expiration).build());
      }
      initComplete();
    }

    @Override
    public int tier() {
      return 999;
    }

    @Override
    public String name() {
      return "Pro with Maintenance ";
    }
  }

}
