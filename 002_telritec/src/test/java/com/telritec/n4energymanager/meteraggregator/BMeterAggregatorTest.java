/*
 * Checks meter aggregator calculations on a fresh station per test, using quarter-hourly counter
 * histories that run from forty days ago up to now. The tests cover statistics, flat and scheduled
 * cost, the per-month EV database files, the proxy history and the free-tier meter limit. Expected
 * values follow from each counter rising by one per quarter hour, so a day is 96 and an hour 4 per
 * meter.
 */
package com.telritec.n4energymanager.meteraggregator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telritec.n4energymanager.TestStation;
import com.telritec.n4energymanager.util.EV;

import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneOffset;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BAbsTime;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.sys.Clock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BMeterAggregatorTest {

  static final long QUARTER = 900_000L;
  /** Midnight forty days ago: the histories below run from there to the last quarter hour before now. */
  static final long START = LocalDate.now(ZoneOffset.UTC).minusDays(40).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
  /**
   * Whole quarter hours from START to class load, so sample COUNT - 1 is the last one before now;
   * the forty full days alone give 3840.
   */
  static final int COUNT = (int) ((System.currentTimeMillis() - START) / QUARTER);

  private BStation station;

  @BeforeEach
  void boot() throws Exception {
    station = TestStation.boot();
  }

  @AfterEach
  void stop() {
    TestStation.stop();
  }

  /** An accumulative meter history that counts up by one every quarter hour. */
  static void counter(String device, String name) {
    // Value i at START + i quarters, so the counter reads 0 to COUNT - 1 and each quarter hour
    // consumes 1.
    TestStation.history(device, name, START, QUARTER, COUNT, i -> i);
  }

  static BMeterAggregator aggregator(BStation station, String name, String... historyOrds) {
    BMeterAggregator agg = new BMeterAggregator();
    station.add(name, agg);
    // The aggregator is fetched back from the station, and that instance gets the meters.
    agg = (BMeterAggregator) station.get(name);
    for (String ord : historyOrds) {
      agg.addMeter(BOrd.make(ord));
    }
    TestStation.awaitAggregatorPool();
    return agg;
  }

  @Test
  void calculatesStatisticsFlatCostEvDbFilesAndProxyHistory() {
    counter("plant", "elecA");
    counter("plant", "elecB");
    BMeterAggregator agg = aggregator(station, "Elec", "history:/plant/elecA", "history:/plant/elecB");
    agg.setFacets(BFacets.make(BFacets.make("costPerUnit", BDouble.make(0.5)), BFacets.make("niagaraHistory", BBoolean.TRUE)));

    agg.doCalculate();

    // Two meters each rise COUNT - 1 overall. The last day is 2 × 96 = 192, the last hour 2 × 4 =
    // 8, and the day cost 192 × 0.5 = 96.
    assertEquals(2.0 * (COUNT - 1), agg.getOverall().getValue(), 1e-6);
    assertEquals(192, agg.getLastDay().getValue(), 1e-6);
    assertEquals(8, agg.getLastHour().getValue(), 1e-6);
    assertEquals(BStatus.ok, agg.getLastDay().getStatus());
    assertEquals(96, agg.getCostComponent().getLastDayCost().getValue(), 1e-6);
    assertEquals(START, agg.getFirstTimeStamp().getMillis());

    // Today's year and month as yyyyMM in UTC, the name of the current month's file under the
    // meter's device and history name.
    String month = LocalDate.now(ZoneOffset.UTC).toString().substring(0, 7).replace("-", "");
    assertTrue(new File(TestStation.home(), "n4EnergyManager/data-db/plant/elecA/" + month + ".eves").isFile());

    BIHistory proxy = EV.getDbConnection().getHistory(BHistoryId.make("n4EnergyManager", agg.getDisplayName(null)));
    assertNotNull(proxy, "niagaraHistory facet writes the aggregator's hourly series to a history");
    double sum = 0;
    try (TableCursor<BHistoryRecord> rows = EV.getDbConnection().timeQuery(proxy, BAbsTime.make(START), BAbsTime.now()).cursor()) {
      while (rows.next()) {
        sum += ((BNumericTrendRecord) rows.get()).getValue();
      }
    }
    // The proxy's hourly records sum to the aggregator's overall value.
    assertEquals(agg.getOverall().getValue(), sum, 1e-6);
  }

  @Test
  void tariffScheduleGivesTheCost() {
    TestStation.history("plant", "elec", START + 5, QUARTER, COUNT + 4, i -> i); // a few millis after each quarter hour, on past now
    BNumericSchedule tariff = new BNumericSchedule();
    tariff.setDefaultOutput(new BStatusNumeric(0.25, BStatus.ok));
    station.add("Tariff", tariff);
    BMeterAggregator agg = aggregator(station, "Elec", "history:/plant/elec");
    agg.setTariffSchedule(BOrd.make("station:|slot:/Tariff"));

    agg.doCalculate();

    // Last-day cost at the default 0.25 per unit is 96 × 0.25 = 24.
    assertEquals(24, agg.getCostComponent().getLastDayCost().getValue(), 1e-6);
    assertEquals(0.25 * agg.getCurrentDay().getValue(), agg.getCostComponent().getCurrentDayCost().getValue(), 1e-6);
    // After the calculation the schedule is expected to carry startTime and lastWritten slots.
    assertTrue(tariff.get("startTime") != null && tariff.get("lastWritten") != null);
    Object lastWritten = tariff.get("lastWritten");
    // With a 30-minute threshold, the tariff just written does not need saving again.
    assertFalse(agg.shouldSaveTariffSchedule(30 * 60 * 1000, agg.getFirstTimeStamp()),
        "the tariff written at " + lastWritten + " is not written again within the threshold");
  }

  @Test
  void fourthMeterHistoryExceedsTheFreeTierLimit() throws Exception {
    for (int i = 1; i <= 4; i++) {
      counter("plant", "m" + i);
    }
    // Three histories fit in the free tier; the fourth, in a second aggregator, goes over it.
    BMeterAggregator withinLimit = aggregator(station, "Three", "history:/plant/m1", "history:/plant/m2", "history:/plant/m3");
    BMeterAggregator overLimit = aggregator(station, "Fourth", "history:/plant/m4");
    // Points at a history that does not exist, so no meter is valid.
    BMeterAggregator noMeter = aggregator(station, "Empty", "history:/plant/none");
    Field ticket = BMeterAggregator.class.getDeclaredField("ticket");
    ticket.setAccessible(true);
    ((Clock.Ticket) ticket.get(noMeter)).cancel(); // as when its timer has fired

    withinLimit.doCalculate();
    overLimit.doCalculate();
    noMeter.doCalculate();

    // 3 meters × 96 quarter hours = 288.
    assertEquals(288, withinLimit.getLastDay().getValue(), 1e-6);
    assertTrue(overLimit.getExceededMeterLimit());
    assertEquals("License limit exceeded", overLimit.toString(null));
    assertTrue(overLimit.getLastDay().getStatus().isNull(), "an aggregator over the limit is not calculated");
    assertEquals(0, noMeter.getValidMeters().length);
    assertTrue(noMeter.getOverall().getStatus().isNull());
    assertFalse(((Clock.Ticket) ticket.get(noMeter)).isExpired(), "the next calculation is scheduled");
  }
}
