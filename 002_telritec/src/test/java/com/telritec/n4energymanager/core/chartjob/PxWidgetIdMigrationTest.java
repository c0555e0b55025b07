/*
 * Checks the PX widget id migration end to end on a booted test station. A PX document with four
 * web widgets is written under the station home and the migration action on the energy manager is
 * started. The test then polls until the file has been rewritten and the job is idle. It parses
 * the rewritten XML and checks each widget by name: energy manager widgets without an id,
 * including one nested inside a BorderPane, get a UUID; an existing id is kept; a widget from
 * another module gets none; a static binding without an id gets one and keeps its ord.
 */
package com.telritec.n4energymanager.core.chartjob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telritec.n4energymanager.TestStation;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class PxWidgetIdMigrationTest {

  /**
   * Lowercase 8-4-4-4-12 hex form; matches() needs the whole attribute in this shape, so an empty
   * string from a missing widgetId fails.
   */
  private static final Pattern UUID = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

  private static final String PX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<px version=\"1.0\" media=\"workbench:WbPxMedia\">\n"
      + " <import><module name=\"baja\"/><module name=\"bajaui\"/><module name=\"workbench\"/></import>\n"
      + " <content>\n"
      + "  <CanvasPane name=\"content\">\n"
      + "   <WebWidget name=\"chart\" js=\"view:n4EnergyManager:LineChartWidget\" data='{\"staticBindings\":{\"bindings\":"
      + "[{\"ord\":\"station:|slot:/Elec\"},{\"ord\":\"station:|slot:/Gas\",\"id\":\"gas-1\"}]}}'/>\n"
      + "   <WebWidget name=\"kept\" js=\"view:n4EnergyManager:PieChartWidget\" widgetId=\"pie-1\"/>\n"
      + "   <WebWidget name=\"other\" js=\"view:web:ClockWidget\"/>\n"
      + "   <BorderPane name=\"box\"><WebWidget name=\"inner\" js=\"view:n4EnergyManager:GaugeWidget\"/></BorderPane>\n"
      + "  </CanvasPane>\n"
      + " </content>\n"
      + "</px>\n";

  @BeforeAll
  static void boot() throws Exception {
    TestStation.boot();
  }

  @AfterAll
  static void stop() {
    TestStation.stop();
  }

  @Test
  void migratePxFilesGivesEnergyManagerWidgetsAndBindingsIds() throws Exception {
    TestStation.write("px/site/energy.px", PX);
    File px = new File(TestStation.home(), "px/site/energy.px");
    long written = px.lastModified();
    // Backdating by ten seconds gives a marker. The wait below ends once the file's timestamp has
    // changed and the job reports inactive, or after 20 seconds of 100 ms polls.
    px.setLastModified(written - 10_000);

    BN4EnergyManager.get().orElseThrow().doMigratePxFiles(null);
    long deadline = System.currentTimeMillis() + 20_000;
    while ((px.lastModified() == written - 10_000 || BPxWidgetIdMigrationJob.isJobActive()) && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }

    // getElementsByTagName walks all descendants, so the widget inside the BorderPane is found
    // too; the names are distinct, so the map keeps all four.
    Map<String, Element> widgets = new HashMap<>();
    NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(px).getElementsByTagName("WebWidget");
    for (int i = 0; i < list.getLength(); i++) {
      Element e = (Element) list.item(i);
      widgets.put(e.getAttribute("name"), e);
    }
    assertEquals(4, widgets.size());
    assertTrue(UUID.matcher(widgets.get("chart").getAttribute("widgetId")).matches());
    assertTrue(UUID.matcher(widgets.get("inner").getAttribute("widgetId")).matches(), "nested widgets are migrated");
    assertEquals("pie-1", widgets.get("kept").getAttribute("widgetId"));
    assertFalse(widgets.get("other").hasAttribute("widgetId"), "only energy manager widgets get an id");

    // The data attribute holds JSON; binding 0 had no id before the migration, while binding 1
    // already had gas-1.
    JSONArray bindings = new JSONObject(widgets.get("chart").getAttribute("data")).getJSONObject("staticBindings").getJSONArray("bindings");
    assertTrue(UUID.matcher(bindings.getJSONObject(0).getString("id")).matches());
    assertEquals("station:|slot:/Elec", bindings.getJSONObject(0).getString("ord"));
    assertEquals("gas-1", bindings.getJSONObject(1).getString("id"));
  }
}
