/*
 * Checks the aggregator data export into an Excel template, the absolute ranges the report periods
 * resolve to, and the refusal on an unlicensed station. One station serves the whole class. The
 * export test writes two quarter-hour counter histories, calculates an aggregator over each, and
 * saves a template whose data sheet lists the aggregators' ords in row 0; the generated report's
 * bytes are then read back with Apache POI. The range test uses a fixed reference time, so its
 * results do not depend on when it runs.
 */
package com.telritec.n4energymanager.report.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telritec.n4energymanager.TestStation;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.report.BReportPeriod;
import com.telritec.n4energymanager.report.BReportTimePeriod;
import com.telritec.n4energymanager.report.excel.AbsoluteTimeRange.TimePeriod;
import com.telritec.n4energymanager.report.excel.AbsoluteTimeRange.TimeRange;
import com.telritec.n4energymanager.report.excel.reports.AggregatorDataExportReport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.report.BReport;
import javax.baja.status.BStatus;
import javax.baja.sys.BStation;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AggregatorExcelReportTest {

  /**
   * Milliseconds in a quarter hour and in an hour.
   */
  static final long QUARTER = 900_000L;
  static final long HOUR = 3_600_000L;
  /** Meter histories from midnight three weeks ago to the last quarter hour before now: last week is covered. */
  static final long START = LocalDate.now(ZoneOffset.UTC).minusDays(21).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
  /**
   * Counts the whole quarter hours from START to the time the class loads, so the last record
   * falls within the last quarter hour.
   */
  static final int COUNT = (int) ((System.currentTimeMillis() - START) / QUARTER);
  /** First data row of the export: rows up to it hold the header and are hidden after it. */
  static final int DATA_ROW = 99;

  private static BStation station;

  @BeforeAll
  static void boot() throws Exception {
    station = TestStation.boot();
  }

  @AfterAll
  static void stop() {
    TestStation.stop();
  }

  @Test
  void exportsTwoAggregatorsOverLastWeekIntoTheTemplate() throws Exception {
    // Elec rises by 1 each quarter and gas by 2, so a week of 672 quarters adds 672 and 1344.
    TestStation.history("site", "elec", START, QUARTER, COUNT, i -> i);
    TestStation.history("site", "gas", START, QUARTER, COUNT, i -> 2 * i);
    aggregator("Elec", "history:/site/elec").doCalculate();
    aggregator("Gas", "history:/site/gas").doCalculate();
    File home = TestStation.home();
    try (XSSFWorkbook template = new XSSFWorkbook()) {
      // Columns 1 and 2 of row 0 name the aggregators by ord, and the export writes their names
      // into row 1.
      Row ords = template.createSheet("data").createRow(0);
      ords.createCell(1).setCellValue("station:|slot:/Elec");
      ords.createCell(2).setCellValue("station:|slot:/Gas");
      new File(home, "templates").mkdirs();
      try (OutputStream out = new FileOutputStream(new File(home, "templates/usage.xlsx"))) {
        template.write(out);
      }
    }
    // lastPeriod with week selects the last whole week, which the three weeks of history cover.
    BReport report = new AggregatorDataExportReport().generate(
        (BIFile) BOrd.make("file:^templates/usage.xlsx").get(station), BReportTimePeriod.lastPeriod, BReportPeriod.week);

    try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(report.getData()))) {
      Sheet data = wb.getSheet("data");
      assertEquals("Elec", data.getRow(1).getCell(1).getStringCellValue());
      assertEquals("Gas", data.getRow(1).getCell(2).getStringCellValue());
      // Row 3 gives the count of 168 hourly rows, and rows 5 and 6 differ by 672, elec's rise over
      // the week.
      assertEquals("count", data.getRow(3).getCell(0).getStringCellValue());
      assertEquals(168, data.getRow(3).getCell(1).getNumericCellValue());
      assertEquals(672, data.getRow(6).getCell(1).getNumericCellValue() - data.getRow(5).getCell(1).getNumericCellValue());
      // The header rows are hidden by setting their height to zero.
      assertTrue(data.getRow(DATA_ROW - 1).getZeroHeight());

      // Data rows start at UTC midnight and hold one hour each; the 168th is the last row in the
      // sheet.
      long first = data.getRow(DATA_ROW).getCell(0).getDateCellValue().getTime();
      assertEquals(0, first % (24 * HOUR), "the week starts at midnight");
      assertEquals(first + 167 * HOUR, data.getRow(DATA_ROW + 167).getCell(0).getDateCellValue().getTime());
      assertEquals(DATA_ROW + 167, data.getLastRowNum());
      double elec = 0;
      double gas = 0;
      // Summing the hourly values must give the weekly rises, 672 and 1344.
      for (int r = DATA_ROW; r <= data.getLastRowNum(); r++) {
        elec += data.getRow(r).getCell(1).getNumericCellValue();
        gas += data.getRow(r).getCell(2).getNumericCellValue();
      }
      assertEquals(672, elec, 1e-6);
      assertEquals(1344, gas, 1e-6);

      // The tariff sheet names the aggregator by its slot ord without the station prefix, uses the
      // same first timestamp, and ends with the same last row.
      Sheet tariff = wb.getSheet("tariff");
      assertEquals("slot:/Gas", tariff.getRow(0).getCell(2).getStringCellValue());
      assertEquals(first, tariff.getRow(DATA_ROW).getCell(0).getDateCellValue().getTime());
      assertEquals(1.0, tariff.getRow(DATA_ROW + 167).getCell(1).getNumericCellValue());
      assertNull(tariff.getRow(DATA_ROW + 168));
    }
  }

  /** The export's current quarter and fortnight run over as many months and weeks as the last ones, to this month's and week's end. */
  @Test
  void currentQuarterAndFortnightCoverTheWholePeriod() {
    // The current quarter runs over three whole months ending with the reference month, March to
    // the start of June for a reference in May, and the last quarter starts one month earlier.
    ZonedDateTime ref = ZonedDateTime.of(2026, 5, 20, 10, 0, 0, 0, ZoneOffset.UTC);
    AbsoluteTimeRange quarter = AbsoluteTimeRange.reportRange(ref, TimePeriod.CURRENT_PERIOD, TimeRange.QUARTER);
    assertEquals(utc(2026, 2, 1), AbsoluteTimeRange.reportRange(ref, TimePeriod.LAST_PERIOD, TimeRange.QUARTER).start());
    assertEquals(utc(2026, 3, 1), quarter.start());
    assertEquals(utc(2026, 6, 1), quarter.end());

    // The current fortnight runs from last week's start to this week's end, as long as the last
    // fortnight.
    AbsoluteTimeRange fortnight = AbsoluteTimeRange.reportRange(ref, TimePeriod.CURRENT_PERIOD, TimeRange.FORTNIGHT);
    AbsoluteTimeRange lastFortnight = AbsoluteTimeRange.reportRange(ref, TimePeriod.LAST_PERIOD, TimeRange.FORTNIGHT);
    assertEquals(lastFortnight.end() - lastFortnight.start(), fortnight.end() - fortnight.start());
    assertEquals(AbsoluteTimeRange.lastWeek(ref).start(), fortnight.start());
    assertEquals(AbsoluteTimeRange.thisWeek(ref).end(), fortnight.end());
  }

  @Test
  void unlicensedStationWritesNoWorkbook() throws Exception {
    // No template file is written for this report; the licence check fails first.
    BAggregatorExcelReport source = new BAggregatorExcelReport();
    station.add("RefusedReport", source);
    source.setTemplate(BOrd.make("file:^templates/refused.xlsx"));

    // Generating sets the status to fault with the licence message and writes no workbook under
    // reports.
    source.doGenerate(null);
    assertEquals(BStatus.fault, source.getStatus().getStatus());
    assertEquals("Excel reporting is not licensed", source.getStatus().getValue());
    assertFalse(new File(TestStation.home(), "reports/refused.xlsx").exists());
  }

  private static long utc(int year, int month, int day) {
    // Milliseconds at UTC midnight of the given day.
    return ZonedDateTime.of(year, month, day, 0, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
  }

  private static BMeterAggregator aggregator(String name, String historyOrd) {
    // The aggregator is read back through station.get after it is added, and the meter is added to
    // that instance.
    station.add(name, new BMeterAggregator());
    BMeterAggregator agg = (BMeterAggregator) station.get(name);
    agg.addMeter(BOrd.make(historyOrd));
    // Waits for the aggregator pool so the new meter's work is finished before doCalculate is
    // called.
    TestStation.awaitAggregatorPool();
    return agg;
  }
}
