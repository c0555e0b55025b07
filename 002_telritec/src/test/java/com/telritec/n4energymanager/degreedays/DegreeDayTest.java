/*
 * Drives degree-day aggregators, the degree-day regression and the CSV history import, each test
 * on a freshly booted station with a ten-day hourly temperature history. One helper adds an
 * aggregator to the station with one meter pointing at a history. Another reads a history back as
 * a sorted map of timestamp to value. Expected figures are derived from the day-by-day values in
 * the class comment.
 */
package com.telritec.n4energymanager.degreedays;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telritec.energyvision.aggregator.AggregatorResult;
import com.telritec.energyvision.aggregator.Interval;
import com.telritec.n4energymanager.TestStation;
import com.telritec.n4energymanager.meteraggregator.BMeter;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.meteraggregator.BMeterType;
import com.telritec.n4energymanager.util.EV;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.TreeMap;

import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStation;
import javax.baja.timezone.BTimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Degree days, the degree-day regression and the CSV history import on a booted station.
 * Day d (0..9) of the ten days before today is 3.5 + d degrees all day: 12 - d heating degree days
 * below 15.5 (75 in all) and d - 6.5 cooling degree days above 10 on days 7..9 (4.5 in all).
 * The energy history uses 14 - d every hour, 24 * (14 - d) = 48 + 24 * HDD a day.
 */
class DegreeDayTest {

  static final long HOUR = 3_600_000L;
  static final long DAY = 24 * HOUR;
  /**
   * Midnight UTC ten days before today; 240 hourly samples from here end at 23:00 yesterday, so
   * today has none.
   */
  static final long START = LocalDate.now(ZoneOffset.UTC).minusDays(10).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();

  private BStation station;

  @BeforeEach
  void boot() throws Exception {
    station = TestStation.boot();
    // i / 24 is integer division, so all 24 hours of day d read 3.5 + d.
    TestStation.history("site", "temp", START, HOUR, 240, i -> 3.5 + i / 24);
  }

  @AfterEach
  void stop() {
    TestStation.stop();
  }

  /**
   * Adds the aggregator to the station before attaching the meter, then points the meter at the
   * history; it returns the same instance, so callers keep the subtype.
   */
  static <T extends BMeterAggregator> T aggregator(BStation station, String name, T agg, String historyOrd) {
    station.add(name, agg);
    BMeter meter = new BMeter();
    agg.addMeter(meter);
    meter.setOrd(BOrd.make(historyOrd));
    return agg;
  }

  static BDegreeDay degreeDay(BStation station, String name, BDegreeDayType type, double base) {
    BDegreeDay dd = new BDegreeDay();
    dd.setDegreeDayType(type);
    dd.setBaseTemperature(base);
    return aggregator(station, name, dd, "history:/site/temp");
  }

  @Test
  void degreeDaysFromATemperatureHistory() {
    BDegreeDay hdd = degreeDay(station, "HDD", BDegreeDayType.heatingDegreeDay, 15.5);
    BDegreeDay cdd = degreeDay(station, "CDD", BDegreeDayType.coolingDegreeDay, 10);

    hdd.doCalculate();
    cdd.doCalculate();

    assertEquals(75, hdd.getOverall().getValue(), 1e-4);
    // The last day is day 9, at 12.5 degrees: 15.5 - 12.5 = 3 heating degree days, and 12.5 - 10 =
    // 2.5 cooling degree days below.
    assertEquals(3, hdd.getLastDay().getValue(), 1e-4);
    assertEquals(0, hdd.getCurrentDay().getValue(), 1e-9, "no temperature today, no degree days today");
    assertEquals(4.5, cdd.getOverall().getValue(), 1e-4);
    assertEquals(2.5, cdd.getLastDay().getValue(), 1e-4);

    // Daily buckets from the day before START to the end of today give 12 values: an empty first
    // day, the ten history days, and an empty today.
    AggregatorResult daily = hdd.query(START - DAY, START + 11 * DAY, new Interval(1, ChronoUnit.DAYS), false).getSeries();
    assertEquals(12, daily.size());
    assertEquals(0, daily.getValue(0), 1e-9);
    for (int d = 0; d < 10; d++) {
      assertEquals(START + d * DAY, daily.getTimestamp(d + 1));
      assertEquals(12 - d, daily.getValue(d + 1), 1e-4);
    }
    assertEquals(0, daily.getValue(11), 1e-9);
  }

  @Test
  void regressionFitsEnergyAgainstDegreeDays() {
    TestStation.history("site", "energy", START, HOUR, 240, i -> 14 - i / 24);
    degreeDay(station, "HDD", BDegreeDayType.heatingDegreeDay, 15.5);
    degreeDay(station, "CDD", BDegreeDayType.coolingDegreeDay, 10);
    BMeterAggregator energy = aggregator(station, "Energy", new BMeterAggregator(), "history:/site/energy");
    // The expected daily totals of 24 × (14 - d) assume this meter is read as instantaneous.
    energy.getMeters()[0].setMeterType(BMeterType.instantaneous);
    BDegreeDayRegression regression = new BDegreeDayRegression();
    station.add("Regression", regression);
    regression.setHeatingDegreeDay(BOrd.make("station:|slot:/HDD"));
    regression.setHeatingEnergy(BOrd.make("station:|slot:/Energy"));
    regression.setCoolingDegreeDay(BOrd.make("station:|slot:/CDD"));
    regression.setCoolingEnergy(BOrd.make("station:|slot:/Energy"));
    // From START to one millisecond before today's midnight covers exactly the ten history days,
    // hence ten points.
    regression.setTimeRange(BDynamicTimeRange.make(BAbsTime.make(START), BAbsTime.make(START + 10 * DAY - 1)));

    regression.doCalculate();
    JSONArray models = regression.getData().getJSONArray("data");

    JSONObject heating = models.getJSONObject(0);
    assertEquals("Heating Degree Day", heating.getString("name"));
    // Daily energy 336 - 24d against HDD 12 - d is the exact line y = 48 + 24x, which gives an R²
    // of 1; day 0 gives the first point (12, 336).
    assertEquals(24, heating.getDouble("slope"), 1e-4);
    assertEquals(48, heating.getDouble("intercept"), 1e-4);
    assertEquals(1, heating.getDouble("RSquared"), 1e-6);
    JSONArray points = heating.getJSONArray("points");
    assertEquals(10, points.length());
    assertEquals(12, points.getJSONObject(0).getDouble("x"), 1e-4);
    assertEquals(336, points.getJSONObject(0).getDouble("y"), 1e-4);

    // cooling: x = 0 (7 days), 0.5, 1.5, 2.5 against the same energy; least squares worked out by hand
    JSONObject cooling = models.getJSONObject(1);
    assertEquals(-63.345725, cooling.getDouble("slope"), 1e-4);
    assertEquals(256.505576, cooling.getDouble("intercept"), 1e-4);
    assertEquals(0.567872, cooling.getDouble("RSquared"), 1e-5);

    // a regression without cooling aggregators still gives the heating model
    regression.setCoolingDegreeDay(BOrd.NULL);
    regression.setCoolingEnergy(BOrd.NULL);
    // getData is read again without another doCalculate, and the cooling entry is expected as a
    // message object instead of a model.
    models = regression.getData().getJSONArray("data");
    assertEquals(24, models.getJSONObject(0).getDouble("slope"), 1e-4);
    assertEquals("Cooling Degree Day not configured", models.getJSONObject(1).getString("msg"));
  }

  /**
   * Reads every record from the earliest time to now into a TreeMap ordered by timestamp; the cast
   * expects numeric trend records.
   */
  static Map<Long, Double> records(String device, String name) {
    BIHistory history = EV.getDbConnection().getHistory(BHistoryId.make(device, name));
    Map<Long, Double> records = new TreeMap<>();
    try (TableCursor<BHistoryRecord> rows = EV.getDbConnection().timeQuery(history, BAbsTime.DEFAULT, BAbsTime.now()).cursor()) {
      while (rows.next()) {
        records.put(rows.get().getTimestamp().getMillis(), ((BNumericTrendRecord) rows.get()).getValue());
      }
    }
    return records;
  }

  @Test
  void csvImportMergesAndOverwrites() throws Exception {
    // Midnight UTC on 1 January 2024. The first CSV row gives the same instant because the import
    // parses times in UTC with the format set below.
    long t0 = LocalDate.of(2024, 1, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    TestStation.write("imports/a.csv", "ts,value\n2024-01-01 00:00,1\n2024-01-01 01:00,2\n2024-01-01 02:00,3\n");
    TestStation.write("imports/b.csv", "ts,value\n2024-01-01 01:00,20\n2024-01-01 03:00,40\n");
    BCsvHistoryImport csvImport = new BCsvHistoryImport();
    station.add("Import", csvImport);
    csvImport.setTimeZone(BTimeZone.UTC);
    csvImport.setTimeFormat("yyyy-MM-dd HH:mm");
    csvImport.setHistoryId(BHistoryId.make("csv", "meter"));

    csvImport.setFile(BOrd.make("file:^imports/a.csv"));
    csvImport.doExecute();
    assertEquals("Import Complete", csvImport.getStatus());
    assertEquals(Map.of(t0, 1.0, t0 + HOUR, 2.0, t0 + 2 * HOUR, 3.0), records("csv", "meter"));

    csvImport.setFile(BOrd.make("file:^imports/b.csv"));
    // With the policy true, b.csv is merged: 01:00 is overwritten with 20, 03:00 is added, and
    // a.csv's 00:00 and 02:00 stay.
    csvImport.setImportPolicy(true);
    csvImport.doExecute();
    assertEquals(Map.of(t0, 1.0, t0 + HOUR, 20.0, t0 + 2 * HOUR, 3.0, t0 + 3 * HOUR, 40.0), records("csv", "meter"));

    // With the policy false, importing b.csv again leaves only its two rows, replacing the earlier
    // records.
    csvImport.setImportPolicy(false);
    csvImport.doExecute();
    assertEquals(Map.of(t0 + HOUR, 20.0, t0 + 3 * HOUR, 40.0), records("csv", "meter"));
  }
}
