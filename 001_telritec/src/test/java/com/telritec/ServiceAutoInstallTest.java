/*
 * Boots a station whose config has no energy manager service, then requests the bar chart view on
 * the Services slot. It expects the page to still require the widget module, and the service to
 * now sit under Services/N4EnergyManager and be running.
 */
package com.telritec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telritec.n4energymanager.license.BN4EnergyManager;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServiceAutoInstallTest {

  @BeforeAll
  static void boot() throws Exception {
    TestStation.boot("stationWithoutService");
  }

  @AfterAll
  static void stop() {
    TestStation.stop();
  }

  @Test
  void widgetPageAddsTheMissingServiceAndShowsTheWidget() throws Exception {
    // Precondition: without it the later checks could pass on a service the config already held.
    assertFalse(BN4EnergyManager.get().isPresent());

    String page = BBaseWidgetTest.get("/ord?station:%7Cslot:/Services%7Cview:n4EnergyManager:BarChartWidget").body();

    assertTrue(page.contains("require([\"nmodule/n4EnergyManager/rc/BarChart/BarChartWidget\"]"), page);
    BN4EnergyManager service = (BN4EnergyManager) Sys.getService(BN4EnergyManager.TYPE);
    assertEquals(service, BOrd.make("station:|slot:/Services/N4EnergyManager").get());
    assertTrue(service.isRunning());
  }
}
