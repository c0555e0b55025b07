/*
 * Trains the anomaly model on a month of synthetic hourly load and checks its fit, its events, its
 * JSON round trip, the machine-learning RPC helpers and its refusal on an unlicensed station. One
 * station serves the whole class. boot writes two histories from a start aligned to a 168-hour
 * boundary: OAT from a sine temperature, and Elec from a weekly shape, a heating term below 12
 * degrees, seeded noise and a spike of 60 at hour SPIKE. The model and aggregators are static and
 * shared, and every test calls train itself before asserting, so none relies on another test
 * having trained the model.
 */
package com.telritec.n4energymanager.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telritec.n4energymanager.TestStation;
import com.telritec.n4energymanager.meteraggregator.BMachineLearning;
import com.telritec.n4energymanager.meteraggregator.BMeter;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.meteraggregator.BMeterType;
import com.telritec.n4energymanager.meteraggregator.enums.BAggregatorModeEnum;
import com.telritec.n4energymanager.util.EV;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Random;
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
 * The anomaly model's work behind its licence check, on hourly data of real aggregators over test histories:
 * four weeks of a weekly load shape plus a heating load that follows the outdoor temperature, with one spike in
 * the fourth week; the model trains on the first three weeks.
 */
class AnomalyModelTest {

  private static final long HOUR = 3_600_000L;
  /**
   * 28 days of 24 hours gives 672 hourly records per history.
   */
  private static final int HOURS = 28 * 24;
  /**
   * Hour 504 + 48 + 11 = 563 lies 11 hours into the third day of the fourth week, after the
   * training weeks, which cover hours 0 to 503.
   */
  private static final int SPIKE = 21 * 24 + 2 * 24 + 11;

  private static BStation station;
  private static long start;
  private static BMeterAggregator elec;
  private static BAnomalyModel model;

  @BeforeAll
  static void boot() throws Exception {
    station = TestStation.boot();
    // Rounds now down to a whole number of 168-hour weeks since the epoch and steps back five of
    // them, so all four weeks of data end at least a week before now.
    start = (BAbsTime.now().getMillis() / (168 * HOUR) - 5) * 168 * HOUR;
    // A fixed seed gives the same noise, and so the same fit figures, on every run.
    Random noise = new Random(7);
    // The temperature aggregator averages its meter instead of summing it.
    aggregator("OAT", AnomalyModelTest::temperature).setAggregatorMode(BAggregatorModeEnum.average);
    // The load adds 0.8 per degree below 12, uniform noise in [-0.5, 0.5), and 60 at the spike
    // hour only.
    elec = aggregator("Elec", i -> weekly(i) + 0.8 * Math.max(0, 12 - temperature(i))
        + noise.nextDouble() - 0.5 + (i == SPIKE ? 60 : 0));
    model = elec.getMachineLearning().getAnomalyModel();
    // Training covers the first 21 days only, so the spike falls outside the data the model learns
    // from.
    model.setTrainingTimeRange(BDynamicTimeRange.make(BAbsTime.make(start), BAbsTime.make(start + 21 * 24 * HOUR)));
  }

  @AfterAll
  static void stop() {
    TestStation.stop();
  }

  private static double weekly(int i) {
    BAbsTime t = BAbsTime.make(start + i * HOUR);
    // Weekday ordinals 1 to 5 between 08:00 and 18:00 add 40 to a base of 20, plus a daily sine of
    // amplitude 5; at hour 12 on an open day the sine is 0, giving 60.
    int day = t.getWeekday().getOrdinal();
    boolean open = day >= 1 && day <= 5 && t.getHour() >= 8 && t.getHour() < 18;
    return 20 + (open ? 40 : 0) + 5 * Math.sin(2 * Math.PI * t.getHour() / 24);
  }

  private static double temperature(int i) {
    // A period of 127 hours fits neither the day nor the week, so temperature drifts against the
    // load shape; its range of 8 ± 6, 2 to 14, is what the min and max temperature asserts expect.
    return 8 + 6 * Math.sin(2 * Math.PI * i / 127.0);
  }

  private static BMeterAggregator aggregator(String name, IntToDoubleFunction value) {
    // Writes one unlimited history per aggregator with an ok record every hour, then wraps it in
    // an aggregator with a single instantaneous meter.
    HistorySpaceConnection db = EV.getDbConnection();
    BIHistory history = db.createHistory(new BHistoryConfig(BHistoryId.make("test", name),
        BTypeSpec.make(BNumericTrendRecord.TYPE), BCapacity.makeUnlimited()));
    for (int i = 0; i < HOURS; i++) {
      db.append(history, new BNumericTrendRecord().set(BAbsTime.make(start + i * HOUR), value.applyAsDouble(i), BStatus.ok));
    }
    BMeterAggregator agg = new BMeterAggregator();
    station.add(name, agg);
    BMeter meter = new BMeter(BOrd.make("history:/test/" + name));
    meter.setMeterType(BMeterType.instantaneous);
    agg.addMeter(meter);
    // Waits for the aggregator pool, so the new aggregator has finished its background work before
    // the test uses it.
    TestStation.awaitAggregatorPool();
    return agg;
  }

  /** What train does once its checks pass: calculate the aggregators, then run the model. */
  private static void train(boolean withOutdoorTemperature) {
    // The ord and the dependency flag are set together; without temperature the ord is NULL.
    model.setOutdoorTempAggregator(withOutdoorTemperature ? BOrd.make("station:|slot:/OAT") : BOrd.NULL);
    model.setIsOutdoorTempDependent(withOutdoorTemperature);
    // Both aggregators are calculated before runModel, so the model reads their current hourly
    // data.
    elec.doCalculate();
    ((BMeterAggregator) station.get("OAT")).doCalculate();
    model.runModel();
  }

  private static long at(int i) {
    return start + i * HOUR;
  }

  @Test
  void trainingLearnsTheShapeAndTemperatureAndFlagsTheSpike() {
    // The fit without temperature is kept to show that adding the OAT regressor raises R2 by more
    // than 0.01.
    train(false);
    double plainR2 = model.getModelInformation().getR2();
    train(true);
    assertTrue(model.getStatus().startsWith("Anomaly events are computed"), model.getStatus());
    BModelInfo info = model.getModelInformation();
    assertTrue(info.getR2() > 0.995, "R2 " + info.getR2());
    assertTrue(info.getR2() > plainR2 + 0.01, info.getR2() + " vs " + plainR2);
    assertTrue(info.getCVRMSE() > 0 && info.getCVRMSE() < 3, "CV(RMSE) " + info.getCVRMSE());
    assertEquals("station:|slot:/OAT", info.getOutdoorTempAggregator().toString());
    assertEquals(167 + 6, new JSONObject(model.getModelResults()).getInt("numFeatures"));
    // The learned extremes of 2 and 14 are the bounds of the temperature sine.
    assertEquals(2, model.getMinTemp(), 0.01);
    assertEquals(14, model.getMaxTemp(), 0.01);

    // Every event except the one at the spike hour must miss by less than 5; the spike event must
    // start at SPIKE, end one hour later, and be about 60 off for the Elec ord.
    JSONArray events = new JSONObject(model.getAnomalyEvents()).getJSONArray("eventsData");
    JSONObject spike = null;
    for (int i = 0; i < events.length(); i++) {
      JSONObject e = events.getJSONObject(i);
      assertTrue(Math.abs(e.getDouble("diffValues")) < 5 || e.getLong("startTimeStamp") == at(SPIKE), e.toString());
      if (e.getLong("startTimeStamp") == at(SPIKE)) spike = e;
    }
    assertTrue(spike != null, events.toString());
    assertEquals(at(SPIKE + 1), spike.getLong("endTimeStamp"));
    assertEquals(60, spike.getDouble("diffValues"), 3);
    assertEquals("station:|slot:/Elec", spike.getString("ord"));
  }

  @Test
  void modelInfoReadsBackWhatItsGettersWrite() throws Exception {
    train(true);
    // The results are parsed, written out with Jackson and parsed again; the scalars and the array
    // lengths must come back unchanged.
    modelInfo trained = modelInfo.fromJSON(new JSONObject(model.getModelResults()));
    modelInfo read = modelInfo.fromJSON(new JSONObject(new ObjectMapper().writeValueAsString(trained)));
    assertEquals(List.of(trained.getTScore(), trained.getRSquared(), trained.getCVRMSE(), trained.getSVInvSquared().length, trained.getV().length),
        List.of(read.getTScore(), read.getRSquared(), read.getCVRMSE(), read.getSVInvSquared().length, read.getV().length));
  }

  @Test
  void mlRpcsAnswerForAWindow() throws Exception {
    train(true);
    BasicContext cx = new BasicContext();
    // The window from SPIKE - 3 to SPIKE + 3 yields six hourly predictions, the first at SPIKE -
    // 3.
    JSONObject values = BMachineLearning.getMLValues(String.valueOf(at(SPIKE - 3)), String.valueOf(at(SPIKE + 3)),
        "station:|slot:/Elec", cx);
    assertFalse(values.getBoolean("err"), values.toString());
    JSONArray predicted = values.getJSONObject("data").getJSONArray("predictedData");
    assertEquals(6, predicted.length());
    for (int i = 0; i < predicted.length(); i++) {
      JSONObject p = predicted.getJSONObject(i);
      assertEquals(at(SPIKE - 3 + i), p.getLong("ts"));
      boolean inBand = p.getDouble("low") <= p.getDouble("value") && p.getDouble("value") <= p.getDouble("high");
      // Index 3 is the spike hour and the only value outside its low-high band.
      assertEquals(i != 3, inBand, p.toString());
    }
    JSONArray windowEvents = values.getJSONObject("data").getJSONArray("events");
    assertEquals(1, windowEvents.length(), windowEvents.toString());
    assertEquals(at(SPIKE), windowEvents.getJSONObject(0).getLong("startTimeStamp"));

    // Within SPIKE - 2 to SPIKE + 2 exactly the spike event is found, while a window after it with
    // no events answers with err true.
    JSONObject events = BMachineLearning.getAnomalyEvents(String.valueOf(at(SPIKE - 2)), String.valueOf(at(SPIKE + 2)),
        List.of("slot:/Elec"), cx);
    assertFalse(events.getBoolean("err"), events.toString());
    assertEquals(1, events.getJSONArray("eventsData").length(), events.toString());
    assertEquals(at(SPIKE), events.getJSONArray("eventsData").getJSONObject(0).getLong("startTimeStamp"));
    assertTrue(BMachineLearning.getAnomalyEvents(String.valueOf(at(SPIKE + 2)), String.valueOf(at(SPIKE + 6)),
        List.of("slot:/Elec"), cx).getBoolean("err"));

    // A slot ord in the list comes back as the full station ord; an empty list gives err true and
    // an empty aggList.
    JSONObject listed = BMachineLearning.getAggregatorsList(List.of("slot:/Elec"), cx);
    assertEquals("station:|slot:/Elec", listed.getJSONArray("aggList").getJSONObject(0).getString("ord"));
    JSONObject enabled = BMachineLearning.getAggregatorsList(Collections.emptyList(), cx);
    assertTrue(enabled.getBoolean("err"));
    assertEquals(0, enabled.getJSONArray("aggList").length());
  }

  @Test
  void unlicensedStationRefusesTheModel() throws Exception {
    // runModel skips the licence check but doPredict does not: on this unlicensed station
    // doPredict clears the results, the events and R2.
    train(true);
    assertFalse(model.getModelResults().isEmpty());
    model.doPredict(BAbsTime.DEFAULT);
    assertEquals("Anomaly Detection feature is not licensed", model.getStatus());
    assertEquals("", model.getModelResults());
    assertEquals("", model.getAnomalyEvents());
    assertEquals(0, model.getModelInformation().getR2());
    // Enabling the model does not take while the licence is missing.
    model.setEnabled(true);
    assertFalse(model.getEnabled());
  }
}
