/*
 * Checks how a meter takes its units and scaling factor, and how normaliser operations change an
 * aggregator's calculated series, each test on a freshly booted station. Histories and aggregators
 * come from the counter and aggregator helpers shared with BMeterAggregatorTest. Order matters
 * within a test: the unit goes onto the history before doUpdateUnits, the CSV is imported into the
 * service before doUpdateScalingFactors, and each normaliser step is applied before the
 * doCalculate whose result is asserted.
 */
package com.telritec.n4energymanager.meteraggregator;

import static com.telritec.n4energymanager.meteraggregator.BMeterAggregatorTest.aggregator;
import static com.telritec.n4energymanager.meteraggregator.BMeterAggregatorTest.counter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telritec.n4energymanager.TestStation;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.meteraggregator.enums.BNormaliserInterval;
import com.telritec.n4energymanager.meteraggregator.normalisation.argument.BNormaliseAggregatorArguments;
import com.telritec.n4energymanager.util.EV;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrd;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BStation;
import javax.baja.units.UnitDatabase;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Meter management and normalisers. */
class MeterManagementTest {

  /**
   * Replaced by boot before every test and used as the parent of the aggregators the test adds.
   */
  private BStation station;

  @BeforeEach
  void boot() throws Exception {
    station = TestStation.boot();
  }

  @AfterEach
  void stop() {
    TestStation.stop();
  }

  @Test
  void metersTakeUnitsFromTheirHistoryAndScalingFactorsFromTheImportedCsv() throws Exception {
    counter("plant", "gas");
    // The history's config gets a kWh unit facet and is written back with reconfigureHistory, so
    // the unit is stored on the history itself; the meter reports kWh below although its
    // aggregator is set to MWh.
    HistoryDatabaseConnection db = (HistoryDatabaseConnection) EV.getDbConnection();
    BHistoryConfig config = db.getHistory(BHistoryId.make("plant", "gas")).getConfig();
    config.add("valueFacets", BFacets.make(BFacets.UNITS, UnitDatabase.getUnit("kilowatt hour")));
    db.reconfigureHistory(config);

    BMeterAggregator agg = aggregator(station, "Gas", "history:/plant/gas");
    // Aggregator and meter units differ on purpose, so that the MWh,kWh row of the CSV below is
    // the pair that matches this meter.
    agg.setFacets(BFacets.make(BFacets.UNITS, UnitDatabase.getUnit("megawatt hour")));
    agg.doCalculate();
    BMeter meter = agg.getMeters()[0];
    meter.doUpdateUnits();
    assertEquals("kWh", meter.getUnits());

    // The header names the columns aggregatorUnit, meterUnit and scalingFactor; only the MWh,kWh
    // row fits this meter, and its factor 0.001 is the one asserted.
    TestStation.write("scaling.csv", "aggregatorUnit,meterUnit,scalingFactor\nMWh,kWh,0.001\nkWh,Wh,0.001\n");
    BN4EnergyManager service = BN4EnergyManager.get().orElseThrow();
    service.setScalingFactorCsvFile(BOrd.make("file:^scaling.csv"));
    // The service imports the CSV first, and only then does the aggregator pull the factor for its
    // meter.
    service.doImportScalingFactors();
    agg.doUpdateScalingFactors();
    assertEquals(0.001, meter.getScalingFactor(), 1e-12);

    agg.doCalculate();
    // The scaled day is 96 * 0.001 = 0.096, the same 96 per day that the next test scales by 1.5.
    assertEquals(0.096, agg.getLastDay().getValue(), 1e-6);

    // A request for 150 meters is refused with a RuntimeException, while adding 2 grows the single
    // meter to 3.
    assertThrows(RuntimeException.class, () -> agg.doAddMeters(BInteger.make(150)));
    agg.doAddMeters(BInteger.make(2));
    assertEquals(3, agg.getMeters().length);
  }

  @Test
  void normalisersChangeTheComputedSeries() {
    counter("plant", "elec");
    counter("plant", "area");
    BMeterAggregator elec = aggregator(station, "Elec", "history:/plant/elec");
    aggregator(station, "Area", "history:/plant/area");

    // Multiplying by 3 and then dividing by 2 leaves a net factor of 1.5, so the day of 96 becomes
    // 144.
    elec.getNormaliser().doMultiply(BDouble.make(3));
    elec.getNormaliser().doDivide(BDouble.make(2));
    elec.doCalculate();
    assertEquals(96 * 1.5, elec.getLastDay().getValue(), 1e-6);

    // Dividing by the Area aggregator in 15-minute steps divides each quarter by the area's
    // quarter value of 1, so the day stays at 144.
    BNormaliseAggregatorArguments byArea = new BNormaliseAggregatorArguments();
    byArea.setOperand(BOrd.make("station:|slot:/Area"));
    byArea.setInterval(BNormaliserInterval.minutes15);
    elec.getNormaliser().doDivideAggregator(byArea);
    elec.doCalculate();
    assertEquals(96 * 1.5, elec.getLastDay().getValue(), 1e-6, "divided quarter by quarter by the area's 1");

    // No interval is set here, and the assertion expects the area's hourly value of 4 (four
    // quarters of 1): 144 * 4 = 576.
    BNormaliseAggregatorArguments timesArea = new BNormaliseAggregatorArguments();
    timesArea.setOperand(BOrd.make("station:|slot:/Area"));
    timesArea.setComponentName("times area");
    elec.getNormaliser().doMultiplyAggregator(timesArea);
    // The component name with a space is stored under its escaped slot name, with the space
    // written as $20.
    assertNotNull(elec.getNormaliser().get("times$20area"));
    elec.doCalculate();
    assertEquals(96 * 1.5 * 4, elec.getLastDay().getValue(), 1e-6, "times the area's 4 an hour");
  }
}
