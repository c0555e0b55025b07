/*
 * Boots a fresh test station for each test and drives the developer tool components end to end. A
 * history creator writes numeric histories, and BNiagaraToBlaze copies one of them into the store
 * that EvDatabase.query reads. An aggregator generator then builds meter aggregators that pick
 * those histories up, and a dummy-data loader extends an existing history into the future. Writes
 * that land asynchronously are checked through await, which polls rather than asserting at once.
 */
package com.telritec.n4energymanager.util.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telritec.energyvision.aggregator.TimeSeries;
import com.telritec.n4energymanager.TestStation;
import com.telritec.n4energymanager.core.EvDatabase;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.util.EV;

import java.util.function.BooleanSupplier;

import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.BStation;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The developer tools that make input. */
class DevToolsTest {

  private BStation station;

  @BeforeEach
  void boot() throws Exception {
    station = TestStation.boot();
  }

  @AfterEach
  void stop() {
    TestStation.stop();
  }

  /**
   * Polls up to 200 times with 50 ms sleeps, about 10 seconds in all, then asserts the condition
   * once more so a timeout fails the test instead of passing silently.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(done.getAsBoolean());
  }

  @Test
  void historyCreatorMakesAccumulativeHistoriesThatGeneratedAggregatorsRead() throws Exception {
    BHistoryCreator creator = new BHistoryCreator();
    station.add("creator", creator);
    creator.setHistory(BOrd.make("history:/dev/meter"));
    creator.setNumberOfHistories(2);
    creator.setHistoryType(BHistoryCreatorOptionsEnum.accumulative);
    creator.setHistoryStartTime(BAbsTime.make(2026, BMonth.january, 1));
    creator.setHistoryEndTime(BAbsTime.make(2026, BMonth.january, 2));
    // With base ord history:/dev/meter and two histories, the creator writes into device dev; the
    // test reads meter1 and expects its accumulative series to end at 95.
    creator.doCreateHistories();

    HistorySpaceConnection db = EV.getDbConnection();
    BIHistory meter1 = db.getHistory(BHistoryId.make("dev", "meter1"));
    assertEquals(95, ((BNumericTrendRecord) db.getLastRecord(meter1)).getValue(), 1e-9);
    // An ord with three path segments is expected to be refused, leaving the creator's status at
    // fault; the status text serves as the assertion message.
    creator.setHistory(BOrd.make("history:/a/b/c"));
    creator.doCreateHistories();
    assertEquals(BStatus.fault, creator.getStatus().getStatus(), creator.getStatus().getValue());

    BNiagaraToBlaze toBlaze = new BNiagaraToBlaze();
    station.add("toBlaze", toBlaze);
    toBlaze.setHistory(BOrd.make("history:/dev/meter1"));
    toBlaze.setQStart(BAbsTime.make(2026, BMonth.january, 1));
    toBlaze.setQEnd(BAbsTime.make(2026, BMonth.january, 2));
    // The copy lands asynchronously, so the query over the same window is polled until it returns
    // 96 points, and the last of them must again be 95.
    toBlaze.doNiaToBlaze();
    long from = BAbsTime.make(2026, BMonth.january, 1).getMillis();
    long to = BAbsTime.make(2026, BMonth.january, 2).getMillis();
    await(() -> query(meter1, from, to).size() == 96);
    assertEquals(95, query(meter1, from, to).getValue(95), 1e-9);

    // The target folder must exist before the generator is pointed at it by slot ord.
    station.add("Generated", new BFolder());
    BAggregatorGenerator generator = new BAggregatorGenerator();
    station.add("generator", generator);
    generator.setFolder(BOrd.make("station:|slot:/Generated"));
    generator.setNoOfAggregators(2);
    generator.doCreateAggregators();
    BFolder generated = (BFolder) station.get("Generated");
    // Aggregators appear asynchronously; once both exist, the first must hold exactly one valid
    // meter.
    await(() -> generated.getChildren(BMeterAggregator.class).length == 2);
    assertEquals(1, generated.getChildren(BMeterAggregator.class)[0].getValidMeters().length);
  }

  /**
   * Any query failure, such as data not yet written, yields an empty series, so await keeps
   * polling instead of the test aborting.
   */
  private static TimeSeries query(BIHistory history, long from, long to) {
    try {
      return EvDatabase.query(history, from, to, 0, 0.8);
    } catch (Exception e) {
      return new TimeSeries();
    }
  }

  @Test
  void dummyDataFollowsTheWorkingDay() throws Exception {
    long start = System.currentTimeMillis() - 3_600_000L;
    BIHistory history = TestStation.history("dummy", "load", start, 60_000L, 1, i -> 1);
    BLoadDummyDataToHistories loader = new BLoadDummyDataToHistories();
    station.add("loader", loader);
    loader.setHistoryDevice(BOrd.make("history:/dummy"));
    loader.doLoad();
    HistorySpaceConnection db = EV.getDbConnection();
    // Waits until the loader has pushed the history's last timestamp more than 364 days,
    // 31,449,600,000 ms, past now.
    await(() -> db.getLastTimestamp(history).getMillis() > System.currentTimeMillis() + 364L * 86_400_000L);
    BAbsTime last = db.getLastTimestamp(history);
    double value = ((BNumericTrendRecord) db.getLastRecord(history)).getValue();
    // Hours 9 to 17 must carry working-day values between 50 and 100; any other hour, including 8
    // and 18, must sit between 0 and 10.
    assertTrue(last.getHour() > 8 && last.getHour() < 18 ? value >= 50 && value <= 100 : value >= 0 && value <= 10);
  }
}
