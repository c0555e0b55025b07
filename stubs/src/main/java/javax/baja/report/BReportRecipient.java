/*
 * Stand-in for the Niagara host: a report recipient that delivers reports as files: each report routed
 * to it is written to <station home>/reports/<fileName>. A running recipient receives the reports
 * fired by every report source of the station.
 */
package javax.baja.report;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BReportRecipient
  extends BComponent
{
  public static final Action route = newAction(0, new BReport(), null);

  public void route(BReport report) { invoke(route, report, null); }

  public static final Type TYPE = Sys.loadType(BReportRecipient.class);

  @Override
  public Type getType() { return TYPE; }

  static final Logger LOG = Logger.getLogger("report");

  private static final List<BReportRecipient> RUNNING = new CopyOnWriteArrayList<>();

  @Override
  public void started() { RUNNING.add(this); }

  @Override
  public void stopped() { RUNNING.remove(this); }

  static void routeToAll(BReportSource source, BReport report)
  {
    if (RUNNING.isEmpty()) LOG.warning("No report recipient for " + report.getFileName() + " from " + source);
    for (BReportRecipient r : RUNNING)
    {
      try { r.route(report); }
      catch (RuntimeException e) { LOG.log(Level.WARNING, "Report " + report.getFileName() + " not delivered by " + r, e); }
    }
  }

  /** Writes the report to reports/<fileName> in the station home. */
  public void doRoute(BReport report) throws Exception
  {
    String name = report.getFileName().replaceAll(".*[/\\\\]", "");
    if (name.isEmpty() || name.equals("..")) name = report.getReportName().replaceAll("[^A-Za-z0-9_.-]", "_");
    BIFile file = BFileSystem.INSTANCE.makeFile(new FilePath("^reports/" + name));
    file.write(report.getData());
    LOG.info("Report " + report.getReportName() + " (" + report.getMimeType() + ", " + report.getData().length + " bytes) written to "
      + BFileSystem.INSTANCE.pathToLocalFile(file.getFilePath()).getAbsolutePath());
  }
}
