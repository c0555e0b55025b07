/*
 * Checks the licence manager of an unlicensed test station: its tier, status text, per-feature
 * permissions and limits, and the static tier queries. It also checks that enabling a trial
 * without a core licence leaves the tier unlicensed. Both tests share one booted station.
 */
package com.telritec.n4energymanager.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telritec.n4energymanager.TestStation;

import javax.baja.sys.BasicContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LicenseManagerTest {

  private static BLicenseManager lm;

  @BeforeAll
  static void boot() throws Exception {
    TestStation.boot();
    lm = BN4EnergyManager.get().orElseThrow().getLicenseManager();
  }

  @AfterAll
  static void stop() {
    TestStation.stop();
  }

  @Test
  void unlicensedStationGetsTheFreeTier() throws Exception {
    assertEquals(BLicenseTierName.unlicensed, lm.getLicenseTier());
    assertEquals("N4 Energy Manager Not Licensed", lm.getLicenseStatus());
    // The free tier allows aggregators, capped at 3 by the feature's limit, but refuses weather.
    assertTrue(lm.canUseFeature(BFeatureName.aggregators).getBoolean());
    assertFalse(lm.canUseFeature(BFeatureName.weather).getBoolean());
    assertEquals(3, lm.getFeature(BFeatureName.aggregators).json().getInt("limit"));
    assertEquals("unlicensed", BLicenseManager.getLicenceTier(new BasicContext()));
    assertFalse(BLicenseManager.isPro(new BasicContext()));
  }

  @Test
  void trialIsRefusedWithoutACoreLicence() {
    // The action is called with a null argument; the tier stays unlicensed and weather stays
    // refused afterwards.
    lm.doEnableTrial(null);
    assertEquals(BLicenseTierName.unlicensed, lm.getLicenseTier());
    assertFalse(lm.canUseFeature(BFeatureName.weather).getBoolean());
  }
}
