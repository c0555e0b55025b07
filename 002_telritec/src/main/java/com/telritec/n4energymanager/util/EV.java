/*
 * Static helpers shared across the module. They give access to the station history database
 * through the history service, log exceptions at FINEST, and hold named loggers and the settable
 * build time and commit hash. They also supply the chart interval preferred by the energy manager
 * service, falling back to 60 minutes when that service is absent.
 */
package com.telritec.n4energymanager.util;

import com.telritec.energyvision.aggregator.Interval;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.time.BChartInterval;

import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.history.BHistoryService;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.log.Log;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;

public final class EV
{

  private EV()
  {
  }

  public static BHistoryDatabase getDB()
  {
    // Looks the service up on every call rather than caching it.
    return ((BHistoryService) Sys.getService(BHistoryService.TYPE)).getDatabase();
  }

  public static HistorySpaceConnection getDbConnection()
  {
    // Each call passes a fresh BasicContext.
    return getDB().getConnection(new BasicContext());
  }

  public static void logException(final Throwable e)
  {
    logException( EV.LOG, e);
  }

  public static void logException(final Logger logger, final Throwable e)
  {
    // Logged at FINEST, so these exceptions appear only when the logger admits that level.
    logger.log(Level.FINEST, e.getMessage(), e);
  }

  public static void logException(final RuntimeException e)
  {
    EV.LOG.log(Level.FINEST, e.getMessage(), e);
  }

  public static final Log DB_LOG = Log.getLog("ev.db");
  public static final Log REPORT_LOG = Log.getLog("ev.report");
  public static final Log DEVTOOLS = Log.getLog("ev.DEVTOOLS");
  public static final Logger WEATHER = Logger.getLogger("n4em.weather");

  // Energy Vision build timestamp
  public static BAbsTime buildTime()
  {
    // Reads BUILD_TIME as epoch milliseconds at call time; with the default of 0 it gives the
    // epoch start.
    return BAbsTime.make(BUILD_TIME);
  }

  public static void setBuildTime(long buildTime)
  {
    BUILD_TIME = buildTime;
  }

  /**
   * Stays 0 until setBuildTime is called.
   */
  public static long BUILD_TIME = 0;

  public static String getCommitHash()
  {
    return COMMIT_HASH;
  }

  public static void setCommitHash(String commitHash)
  {
    COMMIT_HASH = commitHash;
  }

  /**
   * Reads N/A until setCommitHash is called.
   */
  public static String COMMIT_HASH = "N/A";

  /**
   * This is the same logger as EvLog.LOG, named n4em.
   */
  public static final Logger LOG = EvLog.LOG;

  public static Interval getPreferredInterval(){
    final Optional<BN4EnergyManager> serviceOptional = BN4EnergyManager.get();
    if(serviceOptional.isPresent()){
      final BChartInterval preferredInterval = serviceOptional.get().getPreferredChartInterval();
      return preferredInterval.toInterval();
    }
    return new Interval(60L, ChronoUnit.MINUTES);
  }
}
