package com.telritec.n4energymanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.util.EV;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntToDoubleFunction;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

/**
 * Boots the test station (src/test/resources/station/config.bog) in a fresh station folder.
 */
public final class TestStation {

  private TestStation() {
  }

  public static BStation boot() throws Exception {
    File home = Files.createTempDirectory("station").toFile();
    try (InputStream in = TestStation.class.getResourceAsStream("/station/config.bog")) {
      Files.copy(in, new File(home, "config.bog").toPath());
    }
    return Sys.bootStation(home);
  }

  public static void stop() {
    // Queued calculations finish first, so none runs against a station that is shutting down.
    awaitAggregatorPool();
    Sys.stopStation();
  }

  /**
   * Waits until the aggregator worker pool has run the calculations the station queued before this call: the test
   * station runs the pool on one thread, so a marker posted behind them runs when they have ended.
   */
  public static void awaitAggregatorPool() {
    CountDownLatch done = new CountDownLatch(1);
    BN4EnergyManager.get().orElseThrow().getAggregatorWorkerPool().post(done::countDown);
    try {
      // The five-minute cap turns a stuck queue into a failure rather than a hung run.
      if (!done.await(5, TimeUnit.MINUTES)) {
        throw new IllegalStateException("the aggregator worker pool did not finish its queue");
      }
    } catch (InterruptedException e) {
      // Wrapped so callers such as stop() need not declare a checked exception.
      throw new IllegalStateException(e);
    }
  }

  public static File home() {
    return Sys.getStationHome();
  }

  /**
   * Creates history:/device/name with count numeric records from start, one every step millis,
   * the i-th record holding value.applyAsDouble(i).
   */
  public static BIHistory history(String device, String name, long start, long step, int count, IntToDoubleFunction value) {
    HistoryDatabaseConnection db = (HistoryDatabaseConnection) EV.getDbConnection();
    BHistoryId id = BHistoryId.make(device, name);
    // The history is created with the numeric trend record type before any record is appended to
    // it.
    db.createHistory(new BHistoryConfig(id, BNumericTrendRecord.TYPE.getTypeSpec()));
    BIHistory history = db.getHistory(id);
    for (int i = 0; i < count; i++) {
      // step is a long, so i * step is computed in long and large steps do not overflow int.
      db.append(history, new BNumericTrendRecord().set(BAbsTime.make(start + i * step), value.applyAsDouble(i), BStatus.ok));
    }
    return history;
  }

  public static void write(String path, String text) throws IOException {
    File f = new File(home(), path);
    // Creates nested folders such as px/site. An existing folder is fine.
    f.getParentFile().mkdirs();
    // The text is encoded in the platform default charset.
    Files.write(f.toPath(), text.getBytes());
  }
}
