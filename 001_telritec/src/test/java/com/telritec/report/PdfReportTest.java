/*
 * Points niagara.home at ../target/niagara for the whole class and boots the test station. The
 * test builds an accumulative history and an aggregator whose one meter reads it. It then builds a
 * landscape PDF report with one gauge bound to that aggregator for a single day. Finally it
 * enables the report manager on a free port, generates the report, polls for the PDF and checks
 * its text.
 */
package com.telritec.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telritec.TestStation;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.meteraggregator.BMeter;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.report.BPdfReport;
import com.telritec.n4energymanager.report.BReportManager;
import com.telritec.n4energymanager.util.dev.BHistoryCreator;
import com.telritec.n4energymanager.util.dev.BHistoryCreatorOptionsEnum;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A PDF report generated through the report manager and the replacement report server (built by stubs/report-server
 * into the Niagara home's modules folder; it renders with Debian's chromium), read back with pdftotext.
 */
class PdfReportTest {

  private static String oldNiagaraHome;

  @BeforeAll
  static void boot() throws Exception {
    // setProperty returns the previous value, null if unset, which stop restores; it is set before
    // boot so the booting station already sees it.
    oldNiagaraHome = System.setProperty("niagara.home", new File("../target/niagara").getCanonicalPath());
    TestStation.boot("station");
  }

  @AfterAll
  static void stop() {
    TestStation.stop();
    // Clears the property when there was none before, since setProperty does not accept a null
    // value.
    if (oldNiagaraHome == null) {
      System.clearProperty("niagara.home");
    } else {
      System.setProperty("niagara.home", oldNiagaraHome);
    }
  }

  /** A meter rising by 1 every 10 minutes gives its aggregator 144 for the day the report's gauge shows. */
  @Test
  void reportRecipientWritesThePdfWithTheTitleAndTheDaysTotal() throws Exception {
    BStation station = Sys.getStation();
    long day = LocalDate.of(2024, 1, 9).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    BHistoryCreator creator = new BHistoryCreator(BOrd.make("history:/report/elec"));
    station.add("HistoryCreator", creator);
    creator.setHistoryType(BHistoryCreatorOptionsEnum.accumulative);
    // Ten-minute steps give 24 × 6 = 144 increments of 1 within the report day.
    creator.setHistoryInterval(BRelTime.makeMinutes(10));
    // 86,400,000 ms is one day: the history runs from a day before to two days after the report
    // day's start, so the whole day is covered.
    creator.setHistoryStartTime(BAbsTime.make(day - 86_400_000L));
    creator.setHistoryEndTime(BAbsTime.make(day + 2 * 86_400_000L));
    creator.doCreateHistories();
    BMeterAggregator aggregator = new BMeterAggregator();
    station.add("Elec", aggregator);
    BMeter meter = new BMeter();
    aggregator.add("m1", meter);
    meter.setOrd(BOrd.make("history:/report/elec"));
    aggregator.doCalculate();

    BPdfReport report = new BPdfReport();
    station.add("EnergyReport", report);
    report.setData("{\"orientation\":\"L\",\"title\":\"Site Energy Report\",\"widgets\":[{\"widgetType\":\"GaugeWidget\","
        + "\"data\":{\"staticBindings\":{\"bindings\":[{\"name\":\"Elec\",\"ord\":\"station:|slot:/Elec\",\"period\":\"custom\","
        + "\"time\":" + day + "}]}}}]}");
    BReportManager rm = BN4EnergyManager.get().orElseThrow().getReportManager();
    // Port 0 lets the OS choose a free port; the socket closes at the end of the block so the
    // report server can bind it.
    try (ServerSocket s = new ServerSocket(0)) {
      rm.setServerPort(s.getLocalPort());
    }
    rm.setEnabled(true);
    try {
      report.doGenerate(null);
      File pdf = new File(Sys.getStationHome(), "reports/EnergyReport.pdf");
      // The PDF appears later, so the file is polled every 500 ms for up to 90 seconds.
      long deadline = System.currentTimeMillis() + 90_000;
      while (!pdf.isFile() && System.currentTimeMillis() < deadline) {
        Thread.sleep(500);
      }
      assertTrue(pdf.isFile(), "the report recipient writes " + pdf);
      // "-" sends the text to standard output; stderr is merged in so a pdftotext error shows in
      // the failure message.
      Process pdftotext = new ProcessBuilder("pdftotext", pdf.getPath(), "-").redirectErrorStream(true).start();
      String text = new String(pdftotext.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(text.contains("Site Energy Report"), text);
      // (?s) lets . span lines, and \b keeps 144 from matching inside a longer number such as
      // 1440.
      assertTrue(text.matches("(?s).*\\b144\\b.*"), text);
    } finally {
      rm.setEnabled(false);
    }
  }
}
