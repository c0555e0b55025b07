/*
 * Runs the ET analysis on a year of synthetic hourly data. boot builds two histories and their
 * aggregators, averaging the outdoor temperature and totalising the heating energy. It then
 * configures one analysis with a five-point ideal curve and bounds, and both tests share that
 * station. The first test calls the static RPC entry, which an unlicensed station refuses. The
 * second reaches the instance year calculation through reflection and checks daily and monthly
 * points, the ideal curve, boundary, ord list and integrity against the same formulas.
 */
package com.telritec.n4energymanager.et;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telritec.n4energymanager.TestStation;
import com.telritec.n4energymanager.meteraggregator.BMeter;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.meteraggregator.BMeterType;
import com.telritec.n4energymanager.meteraggregator.enums.BAggregatorModeEnum;
import com.telritec.n4energymanager.util.EV;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.function.IntToDoubleFunction;

import javax.baja.history.BCapacity;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BasicContext;
import javax.baja.util.BTypeSpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ET analysis of last year: an outdoor temperature aggregator (average) against a heating energy aggregator
 * (totalise) over hourly test histories; each day has one temperature and a load of 2 + 0.5 per degree below 15.
 */
class ETAnalysisTest {

  private static final long HOUR = 3_600_000L;

  private static BStation station;
  /**
   * 1 January of last year, UTC; the histories cover that whole calendar year, 365 or 366 days.
   */
  private static final LocalDate JAN1 = LocalDate.now(ZoneOffset.UTC).withDayOfYear(1).minusYears(1);
  private static BETAnalysis et;

  @BeforeAll
  static void boot() throws Exception {
    station = TestStation.boot();
    // h / 24 is the day index, so every hour of a day has the same temperature and the same hourly
    // load.
    aggregator("OAT", h -> temperature(h / 24), true);
    aggregator("Heat", h -> load(temperature(h / 24)), false);
    et = new BETAnalysis();
    station.add("ET", et);
    et.setXAxisAggregator(BOrd.make("station:|slot:/OAT"));
    et.setYAxisAggregator(BOrd.make("station:|slot:/Heat"));
    // Points of the ideal curve, each temperature paired with the energy at the same index.
    double[] temperatures = {-5, 5, 10, 15, 25};
    double[] energies = {300, 200, 150, 50, 48};
    et.setTemperatureStart(temperatures[0]); et.setTemperature1(temperatures[1]); et.setTemperature2(temperatures[2]);
    et.setTemperature3(temperatures[3]); et.setTemperatureEnd(temperatures[4]);
    et.setEnergyStart(energies[0]); et.setEnergy1(energies[1]); et.setEnergy2(energies[2]);
    et.setEnergy3(energies[3]); et.setEnergyEnd(energies[4]);
    // Given as percentages; the result reports them as the fractions 0.1 and -0.2.
    et.setUpperBound(10);
    et.setLowerBound(-20);
  }

  @AfterAll
  static void stop() {
    TestStation.stop();
  }

  private static double temperature(int day) {
    // A sine over 365 days swinging between 0 and 20 degrees, rising through 10 at day 99.
    return 10 + 10 * Math.sin(2 * Math.PI * (day - 99) / 365.0);
  }

  private static double load(double temperature) {
    // Per hour, 2 plus 0.5 per degree below 15, with nothing extra at or above 15; at 5 degrees
    // that is 7, or 168 a day.
    return 2 + 0.5 * Math.max(0, 15 - temperature);
  }

  /**
   * Creates history test/name with unlimited capacity and appends one record per hour of the year.
   * It then adds an aggregator with one instantaneous meter on that history; a non-average
   * aggregator keeps its default mode.
   */
  private static void aggregator(String name, IntToDoubleFunction value, boolean average) {
    HistorySpaceConnection db = EV.getDbConnection();
    BIHistory history = db.createHistory(new BHistoryConfig(BHistoryId.make("test", name),
        BTypeSpec.make(BNumericTrendRecord.TYPE), BCapacity.makeUnlimited()));
    long start = JAN1.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    for (int h = 0; h < JAN1.lengthOfYear() * 24; h++) {
      db.append(history, new BNumericTrendRecord().set(BAbsTime.make(start + h * HOUR), value.applyAsDouble(h), BStatus.ok));
    }
    BMeterAggregator agg = new BMeterAggregator();
    if (average) agg.setAggregatorMode(BAggregatorModeEnum.average);
    station.add(name, agg);
    BMeter meter = new BMeter(BOrd.make("history:/test/" + name));
    meter.setMeterType(BMeterType.instantaneous);
    agg.addMeter(meter);
    TestStation.awaitAggregatorPool();
    agg.doCalculate();
  }

  @Test
  void unlicensedStationRefusesTheRpc() {
    Exception e = assertThrows(Exception.class,
        () -> BETAnalysis.calculate("station:|slot:/ET", JAN1.getYear(), new BasicContext()));
    assertEquals("ET analysis not licensed", e.getMessage());
  }

  /** What the RPC does once the licence check and the configuration check pass. */
  @Test
  void yearFiguresOfEnergyAgainstTemperature() throws Exception {
    assertEquals("OK", et.getStatus().getValue());
    // Reflection bypasses the static entry and its licence check; the OK status above shows the
    // configuration check passes.
    Method calculate = BETAnalysis.class.getDeclaredMethod("calculate", int.class);
    calculate.setAccessible(true);
    JSONObject result = (JSONObject) calculate.invoke(et, JAN1.getYear());

    JSONArray daily = result.getJSONArray("series");
    assertEquals(JAN1.lengthOfYear(), daily.length());
    for (int d = 0; d < daily.length(); d++) {
      JSONObject day = daily.getJSONObject(d);
      assertEquals(JAN1.plusDays(d).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), day.getLong("ts"));
      assertEquals(temperature(d), day.getDouble("x"), 1e-3);
      // Heat is totalised, so a day's y is its 24 equal hourly loads.
      assertEquals(24 * load(temperature(d)), day.getDouble("y"), 1e-2);
    }

    JSONArray monthly = result.getJSONArray("monthlyData");
    assertEquals(12, monthly.length());
    // x is the mean of the month's daily temperatures and y the sum of its daily energies; the
    // energy tolerance is relative, 1e-5 of the sum.
    for (int m = 0, d = 0; m < 12; m++) {
      int days = JAN1.plusMonths(m).lengthOfMonth();
      double t = 0, e = 0;
      for (int i = d; i < d + days; i++) {
        t += temperature(i) / days;
        e += 24 * load(temperature(i));
      }
      d += days;
      assertEquals(t, monthly.getJSONObject(m).getDouble("x"), 1e-3);
      assertEquals(e, monthly.getJSONObject(m).getDouble("y"), e * 1e-5);
    }

    // Removing .0 makes whole-number doubles print as in the literal.
    assertEquals("[[-5,300],[5,200],[10,150],[15,50],[25,48]]",
        result.getJSONObject("ideal").getJSONArray("plot").toString().replace(".0", ""));
    assertEquals(0.1, result.getJSONObject("ideal").getJSONObject("boundary").getDouble("upper"), 1e-9);
    assertEquals(-0.2, result.getJSONObject("ideal").getJSONObject("boundary").getDouble("lower"), 1e-9);
    assertEquals("station:|slot:/Heat", result.getJSONArray("ordList").getJSONObject(1).getString("ord"));
    // The energy history's overall integrity is expected to be 1, and the temperature side has one
    // daily entry per day of the year.
    assertEquals(1.0, result.getJSONObject("integrity").getJSONObject("y").getDouble("overall"), 1e-9);
    assertEquals(JAN1.lengthOfYear(), result.getJSONObject("integrity").getJSONObject("x").getJSONArray("daily").length());
  }
}
