/*
 * Checks two things: custom time periods that sum consumption over the hours an enum schedule
 * gives one event, and the data-quality alarm for a meter whose history has stopped. Each test
 * runs on a freshly booted station. The period test links a two-value tariff schedule to the
 * aggregator by ord, then adds a period and syncs event types before it reads or changes the
 * period's event. The alarm test turns on the data-quality check, calculates once to raise the
 * alarm, then points the meter at a live counter and calculates again to bring it back to normal.
 */
package com.telritec.n4energymanager.meteraggregator;

import static com.telritec.n4energymanager.meteraggregator.BMeterAggregatorTest.QUARTER;
import static com.telritec.n4energymanager.meteraggregator.BMeterAggregatorTest.START;
import static com.telritec.n4energymanager.meteraggregator.BMeterAggregatorTest.aggregator;
import static com.telritec.n4energymanager.meteraggregator.BMeterAggregatorTest.counter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telritec.n4energymanager.TestStation;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.meteraggregator.period.BCustomPeriod;
import com.telritec.n4energymanager.meteraggregator.period.BUserDefinedTimePeriods;
import com.tridium.bql.util.BDynamicTimeRange;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BEnumSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Custom time periods from an enum schedule and the data-quality alarm. */
class SchedulesAndAlarmsTest {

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
  void customPeriodSumsTheScheduledHoursOfItsEvent() throws Exception {
    counter("plant", "elec");
    // Ordinal 0 is offPeak and 1 is peak; offPeak is the default output, so every hour not covered
    // by a day entry is offPeak.
    BEnumRange tariffs = BEnumRange.make(new int[] {0, 1}, new String[] {"offPeak", "peak"});
    BEnumSchedule schedule = new BEnumSchedule();
    schedule.setDefaultOutput(new BStatusEnum(BDynamicEnum.make(0, tariffs), BStatus.ok));
    // Every day of the week gets peak from 08:00 to 18:00, which leaves 10 peak hours and 14
    // offPeak hours a day.
    for (BDaySchedule day : schedule.getWeek().getChildren(BDaySchedule.class)) {
      day.add(null, new BTimeSchedule(BTime.make(8, 0, 0), BTime.make(18, 0, 0), BString.make("peak")));
    }
    station.add("Tariffs", schedule);
    BMeterAggregator agg = aggregator(station, "Elec", "history:/plant/elec");
    agg.setEventSchedule(BOrd.make("station:|slot:/Tariffs"));

    BUserDefinedTimePeriods periods = agg.getCustomTimePeriods();
    // The new period's event takes the schedule's range only after the sync, and then starts at
    // ordinal 0, offPeak.
    periods.doAddUserDefinedTimePeriod();
    periods.doSyncEventsTypes();
    BCustomPeriod period = periods.getCustomPeriodsArray()[0];
    period.setPeriod((BDynamicTimeRange) BDynamicTimeRange.DEFAULT.decodeFromString("yesterday"));
    assertEquals("offPeak", period.getEvent().getTag());

    agg.doCalculate();
    // Yesterday's 14 offPeak hours of 4 quarters each, every quarter counting 1, make 56.
    assertEquals(14 * 4, period.getValue().getValue(), 1e-6);

    // The event is swapped for ordinal 1 of the same range, peak: 10 hours * 4 = 40.
    period.setEvent(BDynamicEnum.make(1, period.getEvent().getRange()));
    agg.doCalculate();
    assertEquals(10 * 4, period.getValue().getValue(), 1e-6);

    // A second sync must keep the chosen peak event and not reset it to the first value.
    periods.doSyncEventsTypes();
    assertEquals("peak", period.getEvent().getTag(), "a sync keeps the chosen event");
  }

  @Test
  void offlineMeterRaisesTheDataQualityAlarmAndReturnsToNormal() {
    // The late history runs from START to three hours before now, with one record per quarter hour
    // and values 0, 1, 2 and so on, so its meter is behind when the aggregator calculates.
    long threeHoursAgo = System.currentTimeMillis() - 3 * 3_600_000L;
    int count = (int) ((threeHoursAgo - START) / QUARTER);
    TestStation.history("plant", "late", START, QUARTER, count, i -> i);
    // With the check on and an inhibit time of zero, the first calculate already raises the alarm.
    BN4EnergyManager.get().orElseThrow().getDataQuality().setEnabled(true);
    BN4EnergyManager.get().orElseThrow().getDataQuality().setInhibit(BRelTime.make(0));
    BMeterAggregator agg = aggregator(station, "Late", "history:/plant/late");

    agg.doCalculate();
    BAlarmService alarms = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    // The Offline entry reads 1/1: this aggregator's only meter is the late one.
    BAlarmRecord alarm = alarms.getOpenAlarms()[0];
    assertEquals("1/1", alarm.getAlarmData().gets("Offline", null));
    assertTrue(agg.getStatus().isAlarm() && agg.getStatus().isUnackedAlarm());

    counter("plant", "live");
    // After the meter moves to a live counter, the next calculate sets the status back to ok, and
    // the same alarm, looked up by its uuid, returns to NORMAL.
    agg.getMeters()[0].setOrd(BOrd.make("history:/plant/live"));
    agg.doCalculate();
    assertEquals(BStatus.ok, agg.getStatus());
    assertEquals(BAlarmRecord.NORMAL, alarms.getAlarm(alarm.getUuid()).getSourceState());
  }
}
