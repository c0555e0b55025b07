/*
 * Stand-in for the Niagara host: a component that generates reports. The generate action fires the
 * generated report on the out topic; every report fired by a source is routed to the station's
 * report recipients.
 */
package javax.baja.report;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public abstract class BReportSource
  extends BComponent
{
  public static final Action generate = newAction(Flags.ASYNC, null);
  public static final Topic out = newTopic(0, null);

  public void generate() { invoke(generate, null, null); }

  public void fireOut(BReport report) { fire(out, report, null); }

  public static final Type TYPE = Sys.loadType(BReportSource.class);

  @Override
  public Type getType() { return TYPE; }

  /** Makes the report; a source that makes it later, on another thread, answers null and fires it then. */
  protected abstract BReport generateReport(Context cx) throws Exception;

  public void doGenerate(Context cx) throws Exception
  {
    BReport report = generateReport(cx);
    if (report != null) fireOut(report);
  }

  @Override
  public void fire(Topic topic, BValue event, Context cx)
  {
    super.fire(topic, event, cx);
    if (event instanceof BReport) BReportRecipient.routeToAll(this, (BReport)event);
  }
}
