/*
 * Round-trips chart data JSON through the data source field editor: load it, optionally click
 * check boxes by label, save and parse the result. One case covers a line chart whose loaded
 * period is unticked, the other a leader board. Each checks that settings the editor does not
 * touch survive the save.
 */
package com.telritec.n4energymanager.bindings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tridium.json.JSONObject;
import com.tridium.workbench.web.browser.BWebWidget;

import javax.baja.sys.BString;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BWidget;

import org.junit.jupiter.api.Test;

class BDataSourceFeTest {

  /**
   * The binding is added to a web widget with a timeRange slot set to Month; the line chart and
   * leader board flags are always set as opposites.
   */
  private static JSONObject roundTrip(boolean lineChart, String data, String... clicks) throws Exception {
    BWebWidget widget = new BWebWidget();
    widget.add("timeRange", BString.make("Month"));
    widget.add("binding", new BChartDataBinding());
    BDataSource source = ((BChartDataBinding) widget.get("binding")).getData();
    source.setLineChart(lineChart);
    source.setLeadeBoardChart(!lineChart);
    source.setData(data);
    BDataSourceFe fe = new BDataSourceFe();
    fe.loadValue(source);
    for (String click : clicks) checkBox(fe, click).click();
    fe.saveValue();
    return new JSONObject(source.getData());
  }

  /**
   * Finds a check box by exact label, depth first; a missing label returns null, and the click
   * then throws.
   */
  private static BCheckBox checkBox(BWidget widget, String text) {
    if (widget instanceof BCheckBox && ((BCheckBox) widget).getText().equals(text)) return (BCheckBox) widget;
    for (BWidget child : widget.getChildWidgets()) {
      BCheckBox found = checkBox(child, text);
      if (found != null) return found;
    }
    return null;
  }

  @Test
  void lineChartKeepsItsBindingsPeriodIntervalsAndMiniMapWhenTheLoadedPeriodIsUnticked() throws Exception {
    JSONObject saved = roundTrip(true, "{\"staticBindings\":{\"bindings\":[{\"name\":\"Main\",\"ord\":\"station:|slot:/Energy/main\","
        + "\"id\":\"b1\",\"period\":\"lastPeriod\",\"time\":\"2025-12-01T00:00:00.000Z\",\"colour\":\"#112233\",\"locked\":true}]},"
        + "\"periodandInterval\":{\"period\":\"Week\",\"timeIntervals\":{\"day\":\"quarterHour\",\"week\":\"hour\",\"month\":\"day\",\"year\":\"week\",\"year5\":\"month\"}},"
        + "\"metaData\":{\"showMiniMap\":false}}", "Week at");
    JSONObject binding = saved.getJSONObject("staticBindings").getJSONArray("bindings").getJSONObject(0);
    // Name, ord, id, period, colour and locked must all come back unchanged.
    assertEquals("Main station:|slot:/Energy/main b1 lastPeriod #112233 true", binding.getString("name") + " " + binding.getString("ord") + " "
        + binding.getString("id") + " " + binding.getString("period") + " " + binding.getString("colour") + " " + binding.getBoolean("locked"));
    // The expected text follows the key order JSONObject writes, not the input order, so this
    // comparison depends on that order.
    assertEquals("{\"period\":\"Week\",\"timeIntervals\":{\"year5\":\"month\",\"week\":\"hour\",\"month\":\"day\",\"year\":\"week\",\"day\":\"quarterHour\"}}",
        saved.getJSONObject("periodandInterval").toString());
    // The mini map setting stays false after the save.
    assertEquals(false, saved.getJSONObject("metaData").getBoolean("showMiniMap"));
  }

  @Test
  void leaderBoardKeepsItsQueryTablePropertiesAndBindings() throws Exception {
    // The first binding is a query with neql and no name or ord; both kinds of binding must
    // survive the save.
    JSONObject saved = roundTrip(false, "{\"tableProps\":{\"pageSize\":7,\"showPeriod\":true,\"showPercent\":false},\"staticBindings\":{\"bindings\":["
        + "{\"neql\":\"n:meterAggregator\",\"period\":\"currentPeriod\",\"time\":\"2025-12-01T00:00:00.000Z\",\"locked\":false},"
        + "{\"name\":\"Pump\",\"ord\":\"station:|slot:/Energy/pump\",\"id\":\"b2\",\"period\":\"currentPeriod\",\"time\":\"2025-12-01T00:00:00.000Z\",\"colour\":\"#445566\",\"locked\":false}]}}");
    // This comparison depends on the key order JSONObject writes, just as above.
    assertEquals("{\"showPercent\":false,\"showPeriod\":true,\"pageSize\":7}", saved.getJSONObject("tableProps").toString());
    assertEquals("n:meterAggregator", saved.getJSONObject("staticBindings").getJSONArray("bindings").getJSONObject(0).getString("neql"));
    assertEquals("station:|slot:/Energy/pump", saved.getJSONObject("staticBindings").getJSONArray("bindings").getJSONObject(1).getString("ord"));
  }
}
