/*
 * Supervises an external report-rendering server that runs as a separate JVM on this host, and
 * sends it PDF report jobs over HTTP. On start, the component makes sure program execution is
 * allowed and registers a JVM shutdown hook that stops the child process. It then schedules a ping
 * every 60 seconds, and a failed ping clears serverRunning and relaunches the process. When the
 * startServer, ping and stopServer actions are posted, they are handed to one static single-thread
 * executor, which also runs report jobs, so that queued work runs one item at a time. A report job
 * logs a report user into the station with a fresh random password and posts a request carrying
 * that session's cookies to the server. It then polls for completion, downloads the result, fires
 * it out of the BPdfReport component, and finally logs out and disables the user.
 */
package com.telritec.n4energymanager.report;

import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.report.auth.AuthClient;
import com.telritec.n4energymanager.report.auth.AuthenticationAboveFourPointEight;
import com.telritec.n4energymanager.report.auth.AuthenticationBelowFourPointEight;
import com.telritec.n4energymanager.report.model.Report;
import com.telritec.n4energymanager.report.model.ReportRequest;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.Utils;
import com.telritec.n4energymanager.util.metrics.BPrivacyConsent;
import com.tridium.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.InvalidParameterException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.baja.file.types.application.BPdfFile;
import javax.baja.io.HtmlWriter;
import javax.baja.log.Log;
import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.net.HttpConnection;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.KeyValueTuple;
import javax.baja.report.BReport;
import javax.baja.role.BRoleService;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFormat;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.web.BWebService;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Besides the generated slots, instances may carry optional dynamic slots named debug, serverArgs,
 * template and data (the last on the report component); each is read with get(name), and a missing
 * slot falls back to a built-in default.
 */
@NiagaraType
@NiagaraProperties(
        {
                // When false, doStartServer and doPing return at once; changing it to false once
                // the station is at steady state also stops the server through changed().
                @NiagaraProperty(
                        name = "enabled",
                        type = "boolean",
                        defaultValue = "false"
                ),
                @NiagaraProperty(
                        name = "serverRunning",
                        type = "boolean",
                        defaultValue = "false",
                        flags = Flags.READONLY | Flags.TRANSIENT
                ),
                @NiagaraProperty(
                        name = "serverPort",
                        type = "int",
                        defaultValue = "9000",
                        facets = @Facet("BFacets.makeInt(1025, 65535)")
                ),
                @NiagaraProperty(
                        name = "facets",
                        type = "BFacets",
                        defaultValue = "BFacets.DEFAULT",
                        flags = Flags.HIDDEN
                )
        }
)

@NiagaraActions(
        {
                // All three actions are ASYNC; post() diverts them to the shared executor instead
                // of the component's normal async path. startServer and stopServer are hidden from
                // the UI.
                @NiagaraAction(
                        name = "startServer",
                        flags = Flags.HIDDEN | Flags.ASYNC | Flags.NO_AUDIT
                ),
                @NiagaraAction(
                        name = "ping",
                        flags = Flags.ASYNC | Flags.NO_AUDIT
                ),
                @NiagaraAction(
                        name = "stopServer",
                        flags = Flags.HIDDEN | Flags.ASYNC | Flags.NO_AUDIT
                )
        }
)

/*
 * - Start the report server as an external process and redirect its stderr and stdout to the log.
 * - Send a ping poll to the server; if it does not respond, launch a new process.
 * - When the station shuts down, stop the report server process.
 *
 * */
public class BReportManager
        extends BComponent
{
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.telritec.n4energymanager.report.BReportManager(1116224662)1.0$ @*/

    ////////////////////////////////////////////////////////////////
// Property "enabled"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code enabled} property.
     *
     * @see #getEnabled
     * @see #setEnabled
     */
    public static final Property enabled = newProperty(0, false, null);

    /**
     * Get the {@code enabled} property.
     *
     * @see #enabled
     */
    public boolean getEnabled()
    {
        return getBoolean(enabled);
    }

    /**
     * Set the {@code enabled} property.
     *
     * @see #enabled
     */
    public void setEnabled(boolean v)
    {
        setBoolean(enabled, v, null);
    }

    ////////////////////////////////////////////////////////////////
// Property "serverRunning"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code serverRunning} property.
     *
     * @see #getServerRunning
     * @see #setServerRunning
     */
    public static final Property serverRunning = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);

    /**
     * Get the {@code serverRunning} property.
     *
     * @see #serverRunning
     */
    public boolean getServerRunning()
    {
        return getBoolean(serverRunning);
    }

    /**
     * Set the {@code serverRunning} property.
     *
     * @see #serverRunning
     */
    public void setServerRunning(boolean v)
    {
        setBoolean(serverRunning, v, null);
    }

    ////////////////////////////////////////////////////////////////
// Property "serverPort"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code serverPort} property.
     *
     * @see #getServerPort
     * @see #setServerPort
     */
    public static final Property serverPort = newProperty(0, 9000, BFacets.makeInt(1025, 65535));

    /**
     * Get the {@code serverPort} property.
     *
     * @see #serverPort
     */
    public int getServerPort()
    {
        // The same port is passed on the launch command line and used by every HttpConnection to
        // the server, so a changed value reaches a running process only after a relaunch, which
        // follows from the first ping that fails on the new port.
        return getInt(serverPort);
    }

    /**
     * Set the {@code serverPort} property.
     *
     * @see #serverPort
     */
    public void setServerPort(int v)
    {
        setInt(serverPort, v, null);
    }

    ////////////////////////////////////////////////////////////////
// Property "facets"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code facets} property.
     *
     * @see #getFacets
     * @see #setFacets
     */
    public static final Property facets = newProperty(Flags.HIDDEN, BFacets.DEFAULT, null);

    /**
     * Get the {@code facets} property.
     *
     * @see #facets
     */
    public BFacets getFacets()
    {
        return (BFacets)get(facets);
    }

    /**
     * Set the {@code facets} property.
     *
     * @see #facets
     */
    public void setFacets(BFacets v)
    {
        set(facets, v, null);
    }

    ////////////////////////////////////////////////////////////////
// Action "startServer"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code startServer} action.
     *
     * @see #startServer()
     */
    public static final Action startServer = newAction(Flags.HIDDEN | Flags.ASYNC | Flags.NO_AUDIT, null);

    /**
     * Invoke the {@code startServer} action.
     *
     * @see #startServer
     */
    public void startServer()
    {
        invoke(startServer, null, null);
    }

    ////////////////////////////////////////////////////////////////
// Action "ping"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code ping} action.
     *
     * @see #ping()
     */
    public static final Action ping = newAction(Flags.ASYNC | Flags.NO_AUDIT, null);

    /**
     * Invoke the {@code ping} action.
     *
     * @see #ping
     */
    public void ping()
    {
        invoke(ping, null, null);
    }

    ////////////////////////////////////////////////////////////////
// Action "stopServer"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code stopServer} action.
     *
     * @see #stopServer()
     */
    public static final Action stopServer = newAction(Flags.HIDDEN | Flags.ASYNC | Flags.NO_AUDIT, null);

    /**
     * Invoke the {@code stopServer} action.
     *
     * @see #stopServer
     */
    public void stopServer()
    {
        invoke(stopServer, null, null);
    }

    //region Type
    @Override
    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BReportManager.class);
    //endregion Type


    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


    @Override
    public void started()
            throws Exception
    {
        // Order: exec permission is ensured before anything can launch the child, the hook comes
        // next so that a JVM exit stops it, and polling starts last. started() never launches the
        // server itself; the first ping that fails does.
        ensureCanExecProgs();
        attachShutDownHooks();
        schedulePingPolling();
    }

    public void stopped()
            throws Exception
    {
        // Polling is cancelled before the process is stopped, so a ping firing afterwards cannot
        // launch a fresh server.
        pingTicket.cancel();
        stopReportServerProcess();
    }

    @Override
    public void changed(Property property, Context context)
    {
        // Only a change of enabled to false, made at steady state, stops the server; changes
        // during station load are ignored. Turning enabled on starts nothing here, because the
        // next ping does that.
        if (Sys.atSteadyState() && property.equals(enabled) && !getEnabled())
        {
            stopServer();
        }
        super.changed(property, context);
    }

    private void schedulePingPolling()
    {
        // Each firing invokes the ping action; the ticket is kept so that stopped() can cancel it.
        pingTicket = Clock.schedulePeriodically(this, BRelTime.makeSeconds(60), ping, null);
    }

    public void doStartServer()
    {
        // Launches or rechecks the server, waits, and sets serverRunning true only if a ping then
        // answers; otherwise it does not set the flag, and the next ping cycle retries.
        if (!getEnabled())
        {
            return;
        }
        LOG.trace("Start Server Action");
        startReportServer();
        try
        {
            // Fixed 5 second grace period for the new JVM to bind its port before the check.
            Thread.sleep(5000);
        }
        catch (InterruptedException e)
        {
            // Interruption restores the thread's flag and aborts the action with an unchecked
            // exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
        if (pingPong())
        {
            updateLastPingOk();
            setServerRunning(true);
        }
    }

    public void doStopServer()
    {
        LOG.trace("Stop Server Action");
        stopReportServerProcess();
    }

    public void doPing()
    {
        if (!getEnabled())
        {
            return;
        }

        // While a report job is running, a ping does nothing at all, so no restart is attempted
        // during rendering.
        if (generatingReport)
        {
            LOG.trace("Ping Action Cancelled as report gen is running ");
            return;
        }

        LOG.trace("Ping Action");
        // Re-arms polling if no ticket exists yet.
        if (pingTicket == null)
        {
            schedulePingPolling();
        }
        if (pingPong())
        {
            updateLastPingOk();
            setServerRunning(true);
        }
        else
        {
            // serverRunning is cleared first so that startReportServer takes its launch branch
            // rather than its recheck branch. From this path, a failed ping therefore always leads
            // to a new launch.
            setServerRunning(false);
            doStartServer();
        }
    }

    private void startReportServer()
    {
        // With serverRunning true, this only rechecks the server and stops it on failure, without
        // relaunching. With it false, a new process is launched.
        if (getServerRunning())
        {
            boolean pingOk = pingPong();
            if (pingOk)
            {
                updateLastPingOk();
                LOG.trace("Ping Ok " + lastPingOkTime);
            }
            else
            {
                LOG.trace("Server Ping Fail ");
                stopReportServerProcess();
            }
        }
        else
        {
            // Runs the launch in a privileged block, so that permission checks for exec stop at
            // this module's own frame rather than walking the caller's stack.
            AccessController.doPrivileged((PrivilegedAction<Object>) () ->
            {
                new LaunchReportServer().run();
                return null;
            });
        }
    }

    private void updateLastPingOk()
    {
        lastPingOkTime = BAbsTime.now();
    }

    private void stopReportServerProcess()
    {
        // Stops in two stages. It asks the server to shut down over HTTP and waits 2.5 s, then
        // forcibly destroys the tracked process (if there is one), waits 1.5 s and drops the
        // handle. The finally block clears serverRunning whatever fails, including an interrupted
        // sleep.
        try
        {
            /**
             * First try to stop report server over the wire
             * */
            shutdown();
            sleep(2500);
            try
            {
                if (reportServerProcess != null)
                {
                    LOG.trace("Stopping process using Java Process API");
                    reportServerProcess.destroyForcibly();

                    try
                    {
                        Thread.sleep(1500);
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                    reportServerProcess = null;

                }
            }
            catch (Exception e)
            {
                LOG.trace("", e);
            }
        }
        catch (Exception e)
        {
            EV.logException(e);
        }
        finally
        {
            setServerRunning(false);
        }

    }


    private boolean pingPong()
    {
        try
        {
            // The server counts as healthy only on HTTP 200 with a body that is exactly pong after
            // trimming. Any other code or body, or any exception such as a refused connection when
            // nothing listens, counts as down.
            HttpConnection connection = getConnection();
            connection.setRequestMethod("GET");
            int rspCode = connection.newRequest("/admin/ping");
            if (rspCode == 200)
            {
                byte[] data = connection.readContent();
                String msg = new String(data).trim();
                if ("pong".equals(msg))
                {
                    LOG.trace("Pong received for ping");
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                LOG.trace("Received " + rspCode);
                return false;
            }
        }
        catch (Exception e)
        {
            LOG.trace(e.getMessage(), e);
        }
        return false;
    }


    public boolean reportDebugMode()
    {
        // Reads an optional dynamic slot named debug; without it, the result is false. The value
        // is passed to the child as -Dreport.debug.
        BBoolean debug = (BBoolean) get("debug");
        if (debug != null)
        {
            return debug.getBoolean();
        }
        return false;
    }

    private String extraServerJvmArgs()
    {
        // Optional dynamic slot named serverArgs. Its whole string is added as a single
        // command-line argument, so several options in it reach the child JVM as one argument.
        BString args = (BString) get("serverArgs");
        if (args != null)
        {
            return args.getString();
        }
        return "";
    }

    public BOrd getVelocityTemplate()
    {
        // The license check comes first. When a license manager is present but inactive, the
        // not-licensed template is returned whatever the template slot says. Otherwise, a non-null
        // template slot wins, else the bundled default; if no manager is present, the check is
        // skipped.
        if (BN4EnergyManager.get().isPresent() && !BN4EnergyManager.get().get().getLicenseManager().getLicenseActive())
        {
            return BOrd.make("module://n4EnergyManager/com/telritec/n4energymanager/report/rc/reportNotLicenced.vm");
        }
        BOrd template = (BOrd) get("template");
        if (template != null && ! template.isNull())
        {
            return template;
        }
        return BOrd.make("module://n4EnergyManager/com/telritec/n4energymanager/report/rc/report.vm");
    }

    // Set for the whole of each GeneratePdfReport.run and read by doPing to skip pings while a job
    // runs.
    private boolean generatingReport = false;

    // One report job, run on the shared executor; it holds the report component whose output
    // receives the finished PDF.
    private class GeneratePdfReport
            implements Runnable
    {
        private BPdfReport evPdfReport;

        public GeneratePdfReport(BPdfReport report)
        {
            this.evPdfReport = report;
        }

        @Override
        public void run()
        {
            generatingReport = true;
            // Stays null until login() returns, so the finally block logs out only a session that
            // exists.
            SessionHandle loginSession = null;
            try
            {
                /**
                 * Authorization Strategy.
                 * ======================
                 * Log in as a dedicated report user with a freshly generated random password
                 * for the rendering process. Once complete, the user is disabled again.
                 * */
                loginSession = login();

                ReportRequest reportRequest = new ReportRequest();

                reportRequest.setCookieUri(getNiagaraServerUri());
                reportRequest.setUri(getNiagaraServerUri() + "/ord?station:|" + evPdfReport.getSlotPathOrd() + "|view:n4EnergyManager:ReportView");
                // The user and session cookies from login() are copied into a name-to-value map; a
                // repeated name would keep the later value.
                Map<String, String> cookies = new HashMap<>();
                loginSession.getCookies().stream().forEach(cookie ->
                {
                    cookies.put(cookie.key, cookie.value);
                });
                reportRequest.setCookies(cookies);
                // Orientation comes from the component's data slot and defaults to P.
                reportRequest.setOrientation(getReportOrientation(evPdfReport));
                reportRequest.setRenderTime(evPdfReport.getRenderTime().getMillis());
                // A queue reset is requested before each post; its failure is only logged, and the
                // post goes ahead.
                resetReportQRequest();
                HttpConnection connection = getConnection();
                connection.setRequestMethod("POST");
                LOG.trace("Report req " + reportRequest);
                // The id used for polling and download is the one held by the ReportRequest sent
                // in this body.
                int rspCode = connection.post("/app/report",
                        APPLICATION_JSON,
                        reportRequest.toJson().toString().getBytes());
                if (rspCode == 200)
                {
                    LOG.trace("Report request sent." + rspCode);
                    // If polling gives up, nothing is fired and only trace messages record it.
                    if (pollForReportGeneration(reportRequest.getId()))
                    {
                        LOG.trace("Report generation complete " + reportRequest.getId());
                        JSONObject object = downloadReport(reportRequest.getId());
                        Report report = Report.fromJson(object);
                        LOG.trace("Report downloaded "+report.toString());
                        if (report.isSuccess())
                        {
                            // The PDF bytes become a BReport named after the component, with the
                            // file name built from that name plus .pdf; for example, a component
                            // named Monthly gives Monthly.pdf.
                            BReport bReport = new BReport(evPdfReport.getName(), evPdfReport.getName()+".pdf", new BPdfFile().getMimeType(), report.getData());
                            evPdfReport.fireOut(bReport);
                        }
                        else
                        {
                            LOG.trace("Report generation error " + report.getErrorMsg());
                        }
                    }
                }
                else
                {
                    LOG.trace("Received " + rspCode);
                }
            }
            catch (Exception e)
            {
                LOG.trace(e.getMessage(), e);
            }
            finally
            {
                // Cleared before logout, so that pings resume even if the logout throws; a
                // successful logout also disables the report user.
                generatingReport = false;
                if (Objects.nonNull(loginSession))
                {
                    try
                    {
                        loginSession.logout();
                    }
                    catch (Exception e)
                    {
                        LOG.trace(e.getMessage(), e);
                    }
                }

            }


        }

    }

    private JSONObject downloadReport(String reportId)
    {
        // Any non-200 answer or exception yields an empty JSONObject, which the caller passes to
        // Report.fromJson as it is.
        try
        {
            HttpConnection connection = getConnection();
            connection.setRequestMethod("GET");
            LOG.trace("Download report " + reportId);
            int rspCode = connection.newRequest("/app/report/download/" + reportId);
            if (rspCode == 200)
            {
                LOG.trace("Download Report resp code " + rspCode);

                byte[] data = connection.readContent();
                return new JSONObject(new String(data).trim());

            }
            else
            {
                LOG.trace("Poll for Report status resp code " + rspCode);
                return new JSONObject();
            }

        }
        catch (Exception e)
        {
            LOG.trace("", e);
            return new JSONObject();
        }

    }

    private boolean pollForReportGeneration(String reportId)
    {
        // After one initial check, polls up to 200 times, 3 s apart (200 × 3000 ms = 600 s). One
        // further status request after the loop decides the result.
        if (!isReportReady(reportId))
        {
            int counter = 0;
            int maxCount = 200;
            /**
             * Poll every 3 seconds.
             * */
            while (!isReportReady(reportId) && counter < maxCount)
            {
                sleep(3000);
                counter++;
                LOG.trace("counter = " + counter);
            }
        }
        return isReportReady(reportId);
    }

    private boolean isReportReady(String reportId)
    {
        // Ready only when the server answers 200 with a body of exactly true. Errors read as not
        // ready, so a server that is down makes polling run the full count.
        try
        {
            HttpConnection connection = getConnection();
            connection.setRequestMethod("GET");
            LOG.trace("Poll for Report status " + reportId);
            int rspCode = connection.newRequest("/app/report/status/" + reportId);
            if (rspCode == 200)
            {
                LOG.trace("Poll for Report status resp code " + rspCode);
                byte[] data = connection.readContent();
                String response = (new String(data)).trim();
                boolean complete = "true".equals(response);
                LOG.trace("report  " + reportId + " completed => " + complete);
                return complete;
            }
            else
            {
                LOG.trace("Poll for Report status resp code " + rspCode);
                return false;
            }

        }
        catch (Exception e)
        {
            LOG.trace("", e);
            return false;
        }
    }

    private void resetReportQRequest()
    {
        // Best effort: failures are only logged, and the caller continues regardless.
        try
        {
            HttpConnection connection = getConnection();
            LOG.trace("Reset remote report Q");

            int rspCode = connection.newRequest("/app/report/reset");
            if (rspCode == 200)
            {
                byte[] data = connection.readContent();
                EV.REPORT_LOG.trace(data);
            }
            else
            {
                EV.REPORT_LOG.trace("Could not reset report server queue");
            }

        }
        catch (Exception e)
        {
            LOG.trace(e.getMessage(), e);
        }
    }

    private void shutdown()
    {
        // Best effort: when no server is listening, the refused connection is only traced, so
        // stopReportServerProcess still goes on to destroy the process.
        try
        {
            HttpConnection connection = getConnection();
            LOG.trace("Stopping report server over wire");

            int rspCode = connection.newRequest("/admin/tasks/shutdown");
            if (rspCode == 200)
            {
                byte[] data = connection.readContent();
                EV.REPORT_LOG.trace(data);
            }
            else
            {
                EV.REPORT_LOG.trace("Could not shutdown report server");
            }

        }
        catch (Exception e)
        {
            LOG.trace(e.getMessage(), e);
        }
    }

    private HttpConnection getConnection()
    {
        // Opens a new connection for each request, to the resolved localhost address at
        // serverPort.
        return new HttpConnection(getReportingServerHost(), this.getServerPort());
    }

    private String getNiagaraServerUri()
    {
        BWebService service = (BWebService) Sys.getService(BWebService.TYPE);
        int port = service.getHttpsEnabled() ? service.getHttpsPort().getBindingPort() : service.getHttpPort().getBindingPort();
        String scheme = service.getHttpsEnabled() ? "https://" : "http://";
        return scheme + "127.0.0.1" + ":" + port;
    }

    private BIpHost getReportingServerHost()
    {
        // Resolves localhost to an address string; a failure aborts the caller with a
        // RuntimeException.
        InetAddress ip = null;
        try
        {
            ip = InetAddress.getByName("localhost");
        }
        catch (UnknownHostException e)
        {
            LOG.trace(e.getMessage(), e);
            throw new RuntimeException("could not get InetAddress for localhost");
        }
        return new BIpHost(ip.getHostAddress());
    }

    private File getNiagaraHome()
    {
        // For minor version 12 or lower, Sys.getNiagaraHome() is used directly. Newer versions
        // look the directory up reflectively, so this code has no compile-time link to that class.
        // Any reflective failure is logged and rethrown unchecked, which aborts the launch.
        if (Sys.getBajaVersion().minor() <= 12)
            return Sys.getNiagaraHome();
        try
        {
            /**
             * Niagara 4.13+: SystemFiles is resolved by reflection.
             * */
            Class sf = Class.forName("javax.baja.nre.util.SystemFiles");
            return (File) sf.getMethod("getNiagaraHomeDirectory").invoke(null);
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
               InvocationTargetException e)
        {
            EV.REPORT_LOG.log(Log.ERROR, "Could not get Niagara Home Directory.", e);
            throw new RuntimeException(e);
        }
    }


    // Builds the java command line in a fixed order: this JVM's executable, the debug and
    // Chromium-directory properties, any extra arguments, heap sizes, then -jar with the reports
    // jar from the modules folder and the arguments server, port and headless. For example, port
    // 9000 on a 64-bit JVM ends with -Xmx2048m -Xms512m -jar
    // <home>/modules/n4EnergyManagerReports-rt.jar server 9000 headless.
    class LaunchReportServer
            implements Runnable
    {
        @Override
        public void run()
        {
            EvRuntime runtime = new EvRuntimeImpl();
            List<String> list = new ArrayList<>();
            list.add(Utils.getThisJvmLocation());
            list.add(String.format("-Dreport.debug=%s", reportDebugMode()));

            /**
             * Directory where JxBrowser unpacks its Chromium binaries.
             * */
            String chromeUnpackPath = getNiagaraHome() + File.separator + "n4em" + File.separator + "chrome";
            list.add(String.format("-Djxbrowser.chromium.dir=%s", chromeUnpackPath));

            String extraArgs = extraServerJvmArgs();
            if (Objects.nonNull(extraArgs) && extraArgs.length() != 0)
                list.add(extraArgs);

            list.add(Utils.isJvm64() ? "-Xmx2048m" : "-Xmx1024m");
            list.add("-Xms512m");
            list.add("-jar");
            String reportServerJar = getNiagaraHome() + File.separator + "modules" + File.separator + "n4EnergyManagerReports-rt.jar";
            list.add(reportServerJar);

            list.add("server");
            list.add(Integer.toString(getServerPort()));
            list.add("headless");
            LOG.trace("Launching ev reporting server " + list);
            Process exec = null;
            try
            {
                // A previously tracked process is destroyed before exec, so an old child is not
                // left running untracked once the new handle replaces it.
                if (Objects.nonNull(reportServerProcess))
                {
                    reportServerProcess.destroyForcibly();
                }
                exec = runtime.exec(list.toArray(new String[0]));

                // any error message?
                StreamGobbler errorGobbler = new
                        StreamGobbler(exec.getErrorStream(), "ERR");

                // any output?
                StreamGobbler outputGobbler = new
                        StreamGobbler(exec.getInputStream(), "OUT");

                // kick them off
                errorGobbler.start();
                // Both streams are drained on their own threads, since a child whose stdout or
                // stderr pipe fills up can block on writing.
                outputGobbler.start();
            }
            catch (IOException e)
            {
                LOG.trace(e.getMessage(), e);
            }

            // Only a process that started successfully replaces the tracked handle; an IOException
            // from exec is just traced.
            if (Objects.nonNull(exec))
            {
                reportServerProcess = exec;
            }
        }
    }


    // A thread named ev.report.remote. plus the tag, which copies each line of one child stream to
    // the remote log with the tag as prefix (for example ERR>...). It ends when the stream closes,
    // which happens when the process exits.
    class StreamGobbler
            extends Thread
    {
        private InputStream is;
        private String type;

        StreamGobbler(InputStream is, String type)
        {
            super("ev.report.remote." + type);
            this.is = is;
            this.type = type;
        }

        @Override
        public void run()
        {
            try
            {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                while ((line = br.readLine()) != null)
                    REMOTE_REPORT_LOG.trace(type + ">" + line);
            }
            catch (IOException ioe)
            {
                LOG.trace(ioe.getMessage(), ioe);
            }
        }
    }

    @Override
    public IFuture post(Action action, BValue argument, Context cx)
    {
        // Only these three actions are diverted. Each becomes an Invocation on the shared
        // executor, so it queues behind any running report job, and null is returned because no
        // future is tracked. All other actions take the inherited path.
        if (action.equals(startServer) || action.equals(ping) || action.equals(stopServer))
        {
            Invocation invocation = new Invocation(this, action, argument, cx);
            executor.execute(invocation);
            return null;

        }
        else
        {
            return super.post(action, argument, cx);
        }
    }

    void enqueueForGeneration(BPdfReport evPdfReport)
    {
        // The ping is requested before the job is queued, so that the server can be checked or
        // launched first; when posted, both go through the same single-thread executor.
        ping();
        executor.execute(new GeneratePdfReport(evPdfReport));
    }

    // Names every worker thread ev-report.
    static ThreadFactory threadFactory = new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable r)
        {
            Thread thread = new Thread(r);
            thread.setName("ev-report");
            return thread;
        }
    };

    // Static, so every BReportManager instance in this JVM shares one worker thread and one queue.
    private static Executor executor = Executors.newSingleThreadExecutor(threadFactory);

    private void attachShutDownHooks()
    {
        try
        {
            AccessController.doPrivileged((PrivilegedAction<Object>) () ->
            {

                // The hook stops the child when the station's JVM exits; its errors are only
                // traced.
                Runtime.getRuntime().addShutdownHook(new Thread(() ->
                {
                    LOG.trace("Running shutdown hook");
                    try
                    {
                        stopReportServerProcess();
                    }
                    catch (Exception e)
                    {
                        LOG.trace(e.getMessage(), e);
                    }
                }));
                return null;
            });
        }
        catch (Exception e)
        {
            LOG.trace("", e);
        }

    }

    // Prepares the report user (privacy consent, a fresh password, enabled, admin role from
    // getReportUser) and logs in over HTTP through AuthClient. Returns null only when no report
    // user could be obtained; login errors propagate to the caller.
    public SessionHandle login()
            throws Exception
    {
        BUser reportUser = getReportUser();
        if (Objects.isNull(reportUser))
        {
            EV.REPORT_LOG.error("Cannot find reporting user");
            return null;
        }

        BPrivacyConsent.updateConsentForUser(reportUser, true);

        final String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789~`!@#$%^&*()-_=+[{]}\\|;:'\",<.>/?";
        // Draws 15 characters from the array above using SecureRandom; with an explicit array,
        // start and end of 0 mean the whole array, and the two false flags apply no letter or
        // digit filter.
        final String password = RandomStringUtils.random(15, 0, 0, false, false, characters.toCharArray(), new SecureRandom());
        reportUser.setEnabled(true);
        BPasswordAuthenticator auth = new BPasswordAuthenticator();
        auth.setPassword(BPassword.make(password));

        reportUser.setAuthenticator(auth);
        reportUser.setEnabled(true);
        // A minor version above 8 selects the header-based parameter set, otherwise the older one;
        // the set supplies the servlet and cookie names used below.
        AuthClient.NiagaraParameters niagaraParameters = isNiagaraMinorVersionGreaterThanEight() ? new AuthenticationAboveFourPointEight.Niagara4HeaderParameters() : new AuthenticationBelowFourPointEight.Niagara4Parameters();
        URL siteBaseUrl = new URL(getNiagaraServerUri());
        /**
         * 443 is default for https and 80 is the default for http
         * */

        URL loginUrl = new URL(siteBaseUrl.getProtocol(), siteBaseUrl.getHost(), siteBaseUrl.getPort() == -1 ? siteBaseUrl.getDefaultPort() : siteBaseUrl.getPort(), "/" + niagaraParameters.getLoginServletName() + "/");
        // An explicit port in the base URI is kept, and -1 would mean the protocol default;
        // getNiagaraServerUri always writes a port, so the explicit one is used.
        URL logoutUrl = new URL(siteBaseUrl.getProtocol(), siteBaseUrl.getHost(), siteBaseUrl.getPort() == -1 ? siteBaseUrl.getDefaultPort() : siteBaseUrl.getPort(), "/" + niagaraParameters.getLogoutServletName() + "/");
        String userName = reportUser.getUsername();
        AuthClient client = new AuthClient(loginUrl, logoutUrl, userName, password);
        String login = client.login();
        EV.REPORT_LOG.trace("login successful");
        // If the result holds an = after its first character, keeps the text between the first =
        // and the following ;. For example, SID=abc123; Path=/ gives abc123. A result without one
        // is used as it is.
        if (login.indexOf("=") > 0)
        {
            login = login.split("=")[1].split(";")[0];
        }
        // Both cookie names come from the chosen parameter set, so they match the login scheme
        // that was used.
        KeyValueTuple<String, String> sessionCookie = new KeyValueTuple<>(niagaraParameters.getSessionCookieName(), login);
        KeyValueTuple<String, String> userCookie = new KeyValueTuple<>(niagaraParameters.getUserCookieName(), userName);
        return new SessionHandle(Arrays.asList(userCookie, sessionCookie), client, reportUser);
    }

    private static boolean isNiagaraMinorVersionGreaterThanEight()
    {
        return Sys.getBajaVersion().minor() > 8;
    }

    // Holds the cookies of one login, the client that can end it and the user to disable
    // afterwards; getCookies returns a read-only view of its own copy of the list.
    static class SessionHandle
    {
        private final BUser user;

        public SessionHandle(List<KeyValueTuple<String, String>> cookies, AuthClient client, BUser user)
        {
            this.cookies = new ArrayList<>(cookies);
            this.client = client;
            this.user = user;
        }

        List<KeyValueTuple<String, String>> getCookies()
        {
            return Collections.unmodifiableList(cookies);
        }

        void logout()
        {
            // Privileged, so the HTTP logout and the user change are not checked against the
            // caller's stack. The user is disabled only after client.logout() returns, and any
            // failure is rethrown unchecked for the job's finally block to trace.
            AccessController.doPrivileged((PrivilegedAction<Object>) () ->
            {
                try
                {
                    if (Objects.nonNull(client))
                    {
                        client.logout();
                        user.setEnabled(false);
                    }
                    return null;
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            });


        }

        private List<KeyValueTuple<String, String>> cookies = Collections.emptyList();
        private AuthClient client;
    }

    BUser getReportUser()
    {

        try
        {
            // Looks up the user evReport, creating and adding it if absent, then re-reads it from
            // the service. The admin role identifier is assigned on every call. Any exception is
            // traced, and null is returned.
            String REPORT_USER_NAME = "evReport";
            BUserService service = (BUserService) (Sys.getService(BUserService.TYPE));
            BUser evReportUser = service.getUser(REPORT_USER_NAME);
            if (evReportUser == null)
            {
                evReportUser = new BUser();
                BRoleService.getService().getAdmin().getRoleIdentifier();
                service.add(REPORT_USER_NAME, evReportUser);
            }
            evReportUser = service.getUser(REPORT_USER_NAME);
            evReportUser.setRoles(BRoleService.getService().getAdmin().getRoleIdentifier());
            return evReportUser;
        }
        catch (Exception e)
        {
            LOG.trace(e.getMessage(), e);
        }
        return null;
    }


    void ensureCanExecProgs()
    {
        /**
         * Ensure that process launch is allowed.
         * */
        try
        {
            // Turns on allowProgramRuntimeExec on the ProgramService. If that ord does not
            // resolve, the service is first added to the station's services and the setting
            // applied there; errors in that fallback propagate out of started().
            BComponent progService = BOrd.make("service:program:ProgramService").get().asComponent();
            progService.set("allowProgramRuntimeExec", BBoolean.TRUE);
        }
        catch (UnresolvedException ex)
        {
            EV.REPORT_LOG.trace("Adding prog service ");
            Sys.getStation().getServices().add(null, (BValue) Sys.getType("program:ProgramService").getInstance());
            BComponent progService = BOrd.make("service:program:ProgramService").get().asComponent();
            progService.set("allowProgramRuntimeExec", BBoolean.TRUE);
        }
    }


    @NiagaraRpc(transports = {@Transport(type = TransportType.box)}, permissions = "unrestricted")
    public static JSONObject getSlotValue(String ord, String formatter, Context cx)
    {
        JSONObject slotValueObj = new JSONObject();
        try
        {
            OrdTarget target = BOrd.make(ord).resolve(Sys.getStation(), cx);
            if (!target.canRead())
            {
                throw new SecurityException("Permission denied: " + ord);
            }
            slotValueObj.put("name", target.getSlotInComponent().getName());
            slotValueObj.put("value", BFormat.make(formatter).format(target.get()));
            return slotValueObj;
        }
        catch (Exception e)
        {
            EV.logException(e);
            throw new InvalidParameterException(e.getMessage());
        }


    }



    private static String getReportOrientation(BPdfReport evPdfReport)
    {
        // Reads the component's optional data slot as JSON text; a non-empty orientation string
        // there wins, else P. For example, {"orientation":"L"} gives L, while {} or unparseable
        // text gives P.
        String orientationValue = "P";
        try
        {
            if (!Objects.isNull(evPdfReport.get("data")))
            {
                JSONObject data = new JSONObject(evPdfReport.get("data").toString());
                if (!data.isNull("orientation") && !data.getString("orientation").isEmpty())
                {
                    orientationValue = data.getString("orientation");
                }
            }
        }
        catch (Exception e)
        {
            EV.logException(e);
        }
        return orientationValue;
    }


    // Shared sleep helper. Interruption restores the flag and throws a RuntimeException, which
    // reaches the caller's own catch block, such as the one in stopReportServerProcess or in the
    // report job.
    private static void sleep(long sleepTimeInMs)
    {
        try
        {
            LOG.trace("Sleeping for " + sleepTimeInMs);
            Thread.sleep(sleepTimeInMs);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void spy(SpyWriter out)
            throws Exception
    {
        // Writes a table with the process handle, port, last successful ping time, the ready flag
        // and the site URI ahead of the inherited spy output. Errors are traced and logged, and
        // the writer is closed either way.
        HtmlWriter html = new HtmlWriter(out);
        try
        {

            html.startTable(false);
            html.trTitle("Report Server", 2);
            html.tr("Report Server Process ", reportServerProcess);
            html.tr("Report Server Post    ", getServerPort());
            html.tr("Last Ping Ok ", lastPingOkTime);
            html.tr("Ready to process Reports ", readyToPrintReports);
            html.tr("Site URl: ", getNiagaraServerUri());
            html.endTable();
            html.nl();
            html.flush();
        }
        catch (Exception e)
        {
            LOG.trace("", e);
            EV.logException(e);
        }
        finally
        {
            html.close();
        }
        super.spy(out);
    }

    // Null until started() schedules polling.
    private Clock.Ticket pingTicket = null;

    private static final String APPLICATION_JSON = "application/json";
    // The only handle to the child process; null before the first launch and after a stop that
    // destroyed it.
    private Process reportServerProcess = null;
    private static final Log LOG = EV.REPORT_LOG;
    private static final Log REMOTE_REPORT_LOG = Log.getLog("ev.report.remote");
    // DEFAULT until the first successful ping; shown on the spy page.
    private BAbsTime lastPingOkTime = BAbsTime.DEFAULT;
    private boolean readyToPrintReports = false;
}
