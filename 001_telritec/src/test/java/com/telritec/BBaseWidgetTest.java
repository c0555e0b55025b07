/*
 * Runs against a station booted from the "station" test resources. One test swaps an all-disabled
 * licence pack into the licence manager by reflection and expects the bar chart widget to report
 * the not-licensed module. The other fetches the chart view over HTTP, checks that the page
 * requires the widget's module, and checks that the module's script is served. The get helper is
 * also used by ServiceAutoInstallTest.
 */
package com.telritec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telritec.barchart.BBarChartWidget;
import com.telritec.n4energymanager.license.BLicenseManager;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.license.LicensePack;
import com.telritec.n4energymanager.license.tiers.LicenseTierFactory;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.baja.sys.BasicContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BBaseWidgetTest {

  private static final String BAR_CHART = "nmodule/n4EnergyManager/rc/BarChart/BarChartWidget";

  @BeforeAll
  static void boot() throws Exception {
    TestStation.boot("station");
  }

  @AfterAll
  static void stop() {
    TestStation.stop();
  }

  /** The licence manager holds the pack it installs when licensing fails: every feature, aggregators too, refused. */
  @Test
  void refusedAggregatorsFeatureGivesTheNotLicensedModule() throws Exception {
    // orElseThrow fails the test at once if the booted station has no energy manager service.
    BLicenseManager lm = BN4EnergyManager.get().orElseThrow().getLicenseManager();
    // The pack is a private field, so it is reached by reflection; without setAccessible the set
    // below would throw IllegalAccessException.
    Field pack = BLicenseManager.class.getDeclaredField("licensePack");
    pack.setAccessible(true);
    pack.set(lm, new LicensePack(LicenseTierFactory.allDisabled()));
    try {
      assertEquals("nmodule/n4EnergyManager/rc/licence/NotLicencedWidget",
          BBarChartWidget.INSTANCE.getJsInfo(new BasicContext()).getJsId());
    } finally {
      // Runs in finally, so the manager's started hook runs again even when the assertion fails.
      lm.started();
    }
  }

  @Test
  void chartPageLoadsItsModule() throws Exception {
    // %7C is the URL-encoded '|', so the ord requested is
    // station:|slot:/Chart|view:n4EnergyManager:BarChartWidget.
    HttpResponse<String> page = get("/ord?station:%7Cslot:/Chart%7Cview:n4EnergyManager:BarChartWidget");
    assertEquals(200, page.statusCode(), page.body());
    assertTrue(page.body().contains("require([\"" + BAR_CHART + "\"]"), page.body());
    assertEquals(200, get("/module/n4EnergyManager/rc/BarChart/BarChartWidget.js").statusCode());
  }

  static HttpResponse<String> get(String path) throws Exception {
    // Basic authentication from fixed user:password text, Base64-encoded and sent with every
    // request to the loopback address on the station's web port.
    String auth = Base64.getEncoder().encodeToString("admin:test-admin".getBytes(StandardCharsets.UTF_8));
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestStation.webPort() + path))
        .header("Authorization", "Basic " + auth).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }
}
