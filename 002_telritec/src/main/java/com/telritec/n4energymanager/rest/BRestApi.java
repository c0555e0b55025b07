/*
 * Serves a JSON web API under the servlet name "ev", and only for request paths that start with
 * "/v2/". On GET, determineQuery turns the path and query parameters into a ParsedQuery, which
 * holds a request-type code and a parameter map. processRequestedCommand then dispatches on that
 * code. It resolves ords against the station with the requesting user, checks read permission, and
 * writes JSON built mostly by EvCodec. On POST, any "/v2/" path saves a ".menu" file from a JSON
 * body, after a write-permission check. Paths with any other prefix are only logged and get no
 * body.
 */
package com.telritec.n4energymanager.rest;

import com.telritec.energyvision.aggregator.Interval;
import com.telritec.n4energymanager.degreedays.BDegreeDayRegression;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.meteraggregator.TimePeriod;
import com.telritec.n4energymanager.ml.BAnomalyModel;
import com.telritec.n4energymanager.report.excel.AbsoluteTimeRange;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.Utils;
import com.google.json.JsonSanitizer;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.file.BDataFile;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.nre.util.FileUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.schedule.BControlSchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The remote API class used by energyVision application.
 */
@NiagaraType
public class BRestApi
        extends BWebServlet {
    @Override
    public Type getType() {
        return TYPE;
    }

    /**
     * Type registered for this class when the class loads; getType returns it so the framework can
     * identify the servlet.
     */
    public static final Type TYPE = Sys.loadType(BRestApi.class);

    /**
     * Prefix for permission errors, followed by the ord or file string that was refused, e.g.
     * "User does not have permissions to " + regressionOrd.
     */
    private static final String NO_USER_PERMISSION = "User does not have permissions to ";

    /**
     * This would be url-pattern of web server extension
     */
    public void started() throws Exception {
        // Runs when the component starts, so the name is in place before requests arrive; doGet
        // and doPost handle the paths under it.
        setServletName("ev");
    }

    /**
     * Times the request, checks the protocol prefix, sets headers, strips the prefix, parses the
     * path and dispatches it. Exceptions are trace-logged and rethrown so the container still sees
     * them. The finally block logs the elapsed time on both success and failure.
     */
    public void doGet(WebOp op) throws Exception {
        long t0 = System.currentTimeMillis();
        try {
            ApiUtil.LOG.trace("Start Processing Request : " + op.getPathInfo());
            String requestPath = op.getPathInfo();
            // The version must be read from the raw path, because the "/v2/" prefix is removed
            // further down.
            int protocolVersion = getEvProtocolVersion(requestPath);
            //prevents the content of browser be provided in html format
            op.getResponse().setHeader("transfer-encoding", "chunked");
            // Set before any getWriter call, so the UTF-8 charset applies to every body written
            // later.
            op.getResponse().setContentType("application/json; charset=UTF-8");

            // An unsupported prefix leaves the headers set but writes nothing, so the client gets
            // an empty body with the default status.
            if (protocolVersion == EvConstants.UNKNOWN_EV_PROTOCOL) {
                handleUnknownEvProtocolReq(op);
                return;
            }

            // After stripping, segment 0 is the command, e.g. "/v2/agg/x" becomes "agg/x" and
            // splits into ["agg", "x"].
            requestPath = TextUtil.replace(requestPath, "/v2/", "");
            ParsedQuery commandRequested = determineQuery(requestPath, op);
            ApiUtil.LOG.trace("Processing " + commandRequested);
            processRequestedCommand(op, commandRequested);
        } catch (Exception e) {
            ApiUtil.LOG.trace(e.getMessage(), e);
            throw e;
        } finally {
            // Because this is in finally, the duration is logged even when parsing or dispatch
            // throws.
            ApiUtil.LOG.trace("Finish Processing Request : " + op.getPathInfo() + "[ " + (System.currentTimeMillis() - t0) + " ms]");

        }

    }

    /**
     * Runs the same prefix check and header setup as doGet, then sends every accepted POST to
     * sendMenuFile whatever follows "/v2/".
     */
    public void doPost(WebOp op) throws Exception {
        long t0 = System.currentTimeMillis();
        try {
            ApiUtil.LOG.trace("*********************POST********************************");
            ApiUtil.LOG.trace("Start Processing Request : " + op.getPathInfo());
            String requestPath = op.getPathInfo();
            int protocolVersion = getEvProtocolVersion(requestPath);
            //prevents the content of browser be provided in html format
            op.getResponse().setHeader("transfer-encoding", "chunked");
            op.getResponse().setContentType("application/json; charset=UTF-8");

            // Like GET, an unknown prefix returns with an empty body; only the trace log records
            // it.
            if (protocolVersion == EvConstants.UNKNOWN_EV_PROTOCOL) {
                ApiUtil.LOG.trace("Unknown protocol VERSION");
                return;
            }
            //We ignore request path on POST as there is only one POST endpoint at present - saving the .menu file
            sendMenuFile(op);
        } catch (Exception e) {
            ApiUtil.LOG.trace(e.getMessage(), e);
            throw e;
        } finally {
            ApiUtil.LOG.trace("Finish Processing Request : " + op.getPathInfo() + "[ " + (System.currentTimeMillis() - t0) + " ms]");

        }
    }

    /**
     * Reads a JSON body with "data" and "file" strings. It resolves "file" as an ord relative to
     * this servlet's parent, using the requesting user, then writes "data" into that file. The
     * write happens only when the name ends with ".menu" and the user can write the target. An ord
     * that cannot be resolved is caught below and only logged.
     */
    private void sendMenuFile(WebOp op) throws IOException {
        try {
            //For this endpoint we expect a single parameter which is a JSON object with two properties "data" and "file"
            BufferedReader reader = op.getRequest().getReader();
            // The tokener reads the request body from the reader to build one JSON object.
            JSONObject readerToJSON = new JSONObject(new JSONTokener(reader));

            //Get the data from the request
            String data = readerToJSON.getString("data");

            //Get the file and its ord from the request
            String file = readerToJSON.getString("file");

            //Create output stream and write the data to the file
            BComponent base = (BComponent) getParent();
            BOrd fileOrd = BOrd.make(file);
            //Resolve the ord to see if we have permissions
            OrdTarget target = fileOrd.resolve(base, op.getUser());
            // Either failed check gives the same permission error, with code -1, in the body; the
            // HTTP status is not changed.
            if (!file.endsWith(".menu") || !target.canWrite()) {
                op.getResponse().getWriter().println(EvCodec.sendError(-1, NO_USER_PERMISSION + file));
                return;
            }

            // The cast assumes a .menu ord that the user can write resolves to a BDataFile.
            BDataFile dataFile = (BDataFile) target.get();

            // getBytes() with no argument encodes with the platform default charset.
            byte[] dataBytes = data.getBytes();
            OutputStream outputStream = dataFile.getOutputStream();
            outputStream.write(dataBytes);
            outputStream.close();
        } catch (UnresolvedException ex) {
            ApiUtil.LOG.trace("Exception in doPost: " + ex.getMessage());
            ApiUtil.LOG.trace(ex.getMessage(), ex);
        }

    }

    /**
     * Only logs; doGet returns right after, so no body is written.
     */
    private void handleUnknownEvProtocolReq(WebOp op) {
        ApiUtil.LOG.trace("EV protocol VERSION not supported " + op.getPathInfo());
    }

    //TODO cache this
    private int getEvProtocolVersion(String requestPath) {
        // indexOf returning 0 means the path begins with "/v2/". For example, "/v2/stationname"
        // gives V2, while "/v1/x" or "/a/v2/" give unknown.
        if (requestPath.indexOf("/v2/") == 0) return EvConstants.EV_PROTOCOL_V2;

        return EvConstants.UNKNOWN_EV_PROTOCOL;
    }

    /**
     * Uses the parameter when its key is present, otherwise the default. Boolean.valueOf is true
     * only for "true" in any case, so "cost=yes" or "cost=" give false.
     */
    private static void getOptional(String key, Boolean value, ParsedQuery q, HttpServletRequest request) {
        q.params.put(key, request.getParameterMap().containsKey(key) ? Boolean.valueOf(request.getParameter(key)) : value);
    }

    /**
     * Long.parseLong throws NumberFormatException on a present but non-numeric value, e.g.
     * "end=abc"; nothing here catches it, so it leaves doGet. The value is boxed to Long, matching
     * the (long) casts in the dispatcher.
     */
    private static void getOptional(String key, long value, ParsedQuery q, HttpServletRequest request) {
        q.params.put(key, request.getParameterMap().containsKey(key) ? Long.parseLong(request.getParameter(key)) : value);
    }

    /**
     * Segment 0, lowercased, picks the request type, and later segments and query parameters fill
     * q.params. The value types stored here (Boolean, Long, String) must match the casts in
     * processRequestedCommand. An unrecognised command keeps the INVALID_URL default, which the
     * dispatcher answers with 400.
     */
    private ParsedQuery determineQuery(String requestPath, WebOp op) {
        ParsedQuery q = new ParsedQuery();
        String[] path = TextUtil.split(requestPath, '/');
        HttpServletRequest request = op.getRequest();
        Map<String, String[]> parameters = request.getParameterMap();

        // Only the command is lowercased; sub-segments such as "meters" or "schedules" below are
        // compared case-sensitively.
        switch (path[0].toLowerCase()) {
            case "stationname":
                q.requestType = EvConstants.GET_STATION_NAME;
                break;

            case "agg":
                // "agg/<ord>" asks for one aggregator's data. Any other segment count, e.g. plain
                // "agg" or "agg/a/b", lists all aggregators.
                if (path.length == 2) {
                    q.requestType = EvConstants.GET_AGGREGATOR_DATA;
                    long defaultEnd = System.currentTimeMillis();
                    ApiUtil.LOG.trace(parameters.toString());
                    getOptional("cost", false, q, request);
                    getOptional("aggregate", false, q, request);
                    // When "end" is absent it defaults to the current time in milliseconds.
                    getOptional("end", defaultEnd, q, request);
                    // activeOrd defaults to the station's absolute ord; getBaseOrd later uses it
                    // as the base that the relative "ord" segment is appended to.
                    q.params.put("activeOrd", parameters.containsKey("activeOrd") ? request.getParameter("activeOrd") : Sys.getStation().getAbsoluteOrd().encodeToString());
                    // The ord arrives slot-path-escaped inside a URL segment; unescaping restores
                    // the characters that were escaped.
                    q.params.put("ord", SlotPath.unescape(path[1]));
                    // "start" is required: when absent, getParameter returns null and
                    // Long.parseLong(null) throws NumberFormatException.
                    q.params.put("start", Long.parseLong(request.getParameter("start")));
                    q.params.put("interval", request.getParameter("interval"));
                    // interval and period are stored unchecked, possibly null; interval is checked
                    // against the allowed codes in the dispatcher.
                    q.params.put("period", request.getParameter("period"));
                } else {
                    q.requestType = EvConstants.GET_ALL_AGGREGATORS;
                }
                break;

            case "aggext":
                // Here the aggregator ords come from the table that neqlQuery resolves to, and
                // both "start" and "end" are required numbers.
                q.requestType = EvConstants.GET_AGGREGATORS_DATA_EXT;
                ApiUtil.LOG.trace(parameters.toString());
                q.params.put("neqlQuery", request.getParameter("neqlQuery"));
                q.params.put("interval", request.getParameter("interval"));
                q.params.put("start", Long.parseLong(request.getParameter("start")));
                q.params.put("end", Long.parseLong(request.getParameter("end")));
                getOptional("cost", false, q, request);
                getOptional("aggregate", false, q, request);
                q.params.put("activeOrd", parameters.containsKey("activeOrd") ? request.getParameter("activeOrd") : Sys.getStation().getAbsoluteOrd().encodeToString());
                q.params.put("period", request.getParameter("period"));
                break;

            case "estate":
                q.requestType = EvConstants.GET_ESTATE_DATA;
                long defaultEnd = LocalDateTime.now().toEpochSecond(ZoneOffset.UTC);
                ApiUtil.LOG.trace(parameters.toString());
                q.params.put("aggregate", false);
                q.params.put("neqlQuery", request.getParameter("neqlQuery"));
                q.params.put("start", Long.parseLong(request.getParameter("start")));
                q.params.put("end", Long.parseLong(request.getParameter("end")));
                // The normaliser names are passed unchanged to EvCodec.getNormalisedAggData.
                q.params.put("xAxisNormaliser", request.getParameter("xAxisNormaliser"));
                q.params.put("yAxisNormaliser", request.getParameter("yAxisNormaliser"));
                getOptional("aggregate", false, q, request);
                break;

            case "hierarchy":
                switch (path[1]) {
                    case "meters":
                        q.requestType = EvConstants.GET_METER_TREE;
                        break;
                    case "schedules":
                        q.requestType = EvConstants.GET_SCHEDULE_TREE;
                        break;
                    // An unknown sub-path leaves INVALID_URL, so the request gets a 400.
                    default: //empty by design
                }
                break;
            case "schedule":
                // start and end stay strings here and are parsed inside the dispatcher's try
                // block, so a bad number becomes a JSON error rather than an exception out of
                // doGet.
                q.requestType = EvConstants.GET_SCHEDULE_DATA;
                ApiUtil.LOG.trace(parameters.toString());
                q.params.put("ord", SlotPath.unescape(path[1]));
                q.params.put("start", SlotPath.unescape(request.getParameter("start")));
                q.params.put("end", SlotPath.unescape(request.getParameter("end")));
                break;
            case "regression":
                ApiUtil.LOG.trace(parameters.toString());
                q.requestType = EvConstants.GET_REGRESSION_DATA;
                q.params.put("ord", SlotPath.unescape(path[1]));
                break;
            case "ml":
                ApiUtil.LOG.trace(parameters.toString());
                q.requestType = EvConstants.GET_ML_DATA;
                q.params.put("ord", SlotPath.unescape(path[1]));
                break;
            case "menu":
                // The menu file ord is taken from the second segment and looked up in the file
                // system by the dispatcher.
                q.requestType = EvConstants.GET_MENU_FILE;
                q.params.put("path", SlotPath.unescape(path[1]));
                break;
            default: //empty by design
        }

        return q;
    }


    /**
     * Checks the request code against each type in turn, and each matching branch sets the status
     * and writes the body. Most failures are reported as EvCodec.sendError JSON with code -1 under
     * status 200. Only an invalid URL (400) and a missing or rejected menu file (404) change the
     * status.
     */
    private void processRequestedCommand(WebOp op, ParsedQuery parsedQuery) throws IOException {
        int commandRequested = parsedQuery.requestType;

        // Answers with a plain-text message rather than JSON, together with status 400.
        if (commandRequested == EvConstants.INVALID_URL) {
            HttpServletResponse response = op.getResponse();
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().println("Invalid url : " + op.getPathInfo());
            return;
        }

        if (commandRequested == EvConstants.GET_STATION_NAME) {
            HttpServletResponse response = op.getResponse();
            response.setStatus(HttpServletResponse.SC_OK);
            // Body is {"name": <station name>}.
            response.getWriter().println(new JSONObject().put("name", Sys.getStation().getStationName()));
            return;
        }

        // Serves a ".menu" file looked up through BFileSystem.INSTANCE. A missing path, a missing
        // file, a directory or another extension all give 404 with no body.
        if (commandRequested == EvConstants.GET_MENU_FILE) {
            HttpServletResponse response = op.getResponse();
            String fileOrd = (String) parsedQuery.params.get("path");
            if (fileOrd != null) {
                String unescapedOrd = SlotPath.unescape(fileOrd);
                if (unescapedOrd.endsWith(".menu")) {
                    BOrd file = BOrd.make(unescapedOrd);
                    BIFile menuFile = (BIFile)file.get(BFileSystem.INSTANCE);
                    if (menuFile == null){
                        ApiUtil.LOG.trace("File not found (404) " + unescapedOrd);
                        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        return;
                    }
                    if (menuFile.isDirectory()) {
                        ApiUtil.LOG.trace("File name is a directory (404) " + unescapedOrd);
                        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        return;
                    }
                    //We sanitise the output.
                    String sanitizeFile = JsonSanitizer.sanitize("");
                    // The whole file is piped into an in-memory buffer; try-with-resources closes
                    // the input stream even if the pipe throws.
                    ByteBuffer buffer = new ByteBuffer();
                    //read menu file
                    try (InputStream in = menuFile.getInputStream()) {
                        FileUtil.pipe(in, buffer.getOutputStream());
                    }
                    //use JSON sanitizer to clean JSON
                    sanitizeFile = JsonSanitizer.sanitize(new String(buffer.toByteArray()));

                    //write the menu in the response
                    op.getResponse().getWriter().write(sanitizeFile);
                    response.setStatus(HttpServletResponse.SC_OK);
                    return;
                }
                // Falls through to the 404 below.
                ApiUtil.LOG.trace("File name does not end with .menu (404) " + unescapedOrd);
            }
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        if (commandRequested == EvConstants.GET_REGRESSION_DATA) {
            HttpServletResponse response = op.getResponse();
            // Status 200 is set first, so the permission, not-found and wrong-type errors below
            // all arrive as JSON bodies with 200.
            response.setStatus(HttpServletResponse.SC_OK);

            String regressionOrd = (String) parsedQuery.params.get("ord");
            BOrd ordToRegression = BOrd.make(regressionOrd);
            //Resolve the ord to see if we have permissions
            OrdTarget target = ordToRegression.resolve(Sys.getStation(), op.getUser());
            if (!target.canRead()) {
                response.getWriter().println(EvCodec.sendError(-1, NO_USER_PERMISSION + regressionOrd));
                return;
            }
            BObject regressionObj = target.get();
            if (regressionObj == null) {
                response.getWriter().println(EvCodec.sendError(-1, "component not found " + regressionOrd));
                return;
            }
            // Besides the type check, this separates a wrong component type from a null target,
            // which gets its own "component not found" message above.
            if (!(regressionObj instanceof BDegreeDayRegression)) {
                response.getWriter().println(EvCodec.sendError(-1, "Not a regression component " + regressionOrd));
                return;
            }
            BDegreeDayRegression regression = (BDegreeDayRegression) regressionObj;
            response.getWriter().println(regression.getData());
        }

        // Same resolve, permission and type steps as the regression branch, but for an anomaly
        // model; it writes its anomaly events.
        if (commandRequested == EvConstants.GET_ML_DATA) {
            HttpServletResponse response = op.getResponse();
            response.setStatus(HttpServletResponse.SC_OK);

            String mlOrd = (String) parsedQuery.params.get("ord");
            BOrd ordToML = BOrd.make(mlOrd);
            //Resolve the ord to see if we have permissions
            OrdTarget target = ordToML.resolve(Sys.getStation(), op.getUser());
            if (!target.canRead()) {
                response.getWriter().println(EvCodec.sendError(-1, NO_USER_PERMISSION + mlOrd));
                return;
            }
            BObject mlObj = target.get();
            if (mlObj == null) {
                response.getWriter().println(EvCodec.sendError(-1, "component not found " + mlOrd));
                return;
            }
            if (!(mlObj instanceof BAnomalyModel)) {
                response.getWriter().println(EvCodec.sendError(-1, "Not a ml component " + mlOrd));
                return;
            }
            BAnomalyModel ml = (BAnomalyModel) mlObj;
            response.getWriter().println(ml.getAnomalyEvents());
        }

        // Lists ords by running neqlQuery through resolveQuery, then adds normalised data for each
        // readable aggregator that has meters. The interval is fixed at getInterval("Y"), one
        // year, and the TimePeriod comes from the start/end span. The body is {"data": [...]},
        // with an empty array when nothing matches.
        if (commandRequested == EvConstants.GET_ESTATE_DATA) {
            HttpServletResponse response = op.getResponse();
            response.setStatus(HttpServletResponse.SC_OK);

            String neqlQuery = (String) parsedQuery.params.get("neqlQuery");
            Set<String> ordsList = resolveQuery(neqlQuery);
            String xAxisNormaliser = (String) parsedQuery.params.get("xAxisNormaliser");
            String yAxisNormaliser = (String) parsedQuery.params.get("yAxisNormaliser");
            long queryStart = (long) parsedQuery.params.get("start");
            long queryEnd = (long) parsedQuery.params.get("end");
            TimePeriod timePeriod = Utils.getTimeTag(queryStart, queryEnd);

            JSONArray aggData = new JSONArray();
            for (String ord : ordsList) {
                BOrd aggOrd = BOrd.make(ord);
                // get() runs with no user context. Permission is checked separately by resolve
                // with the user, and only after the instanceof test passes, because && stops at
                // the first false.
                final BObject agg = aggOrd.get(Sys.getStation(), null);
                if ((agg instanceof BMeterAggregator) && aggOrd.resolve(Sys.getStation(), op.getUser()).canRead() && ((BMeterAggregator) agg).getMeters().length > 0) {
                    JSONObject result = EvCodec.getNormalisedAggData((BMeterAggregator) agg, queryStart, queryEnd, timePeriod, getInterval("Y"), xAxisNormaliser, yAxisNormaliser);
                    aggData.put(result);
                }
            }

            JSONObject data = new JSONObject();
            data.put("data", aggData);

            response.getWriter().println(data);
        }

        // Returns history data for the aggregators selected by neqlQuery, or for one aggregator
        // when the query gives no ords.
        if (commandRequested == EvConstants.GET_AGGREGATORS_DATA_EXT) {
            HttpServletResponse response = op.getResponse();
            response.setStatus(HttpServletResponse.SC_OK);

            String neqlQuery = (String) parsedQuery.params.get("neqlQuery");
            Set<String> ordsList = resolveQuery(neqlQuery);
            // if we have a singular aggregator add it to the set to return
            if (ordsList.isEmpty()) {
                ordsList.add(neqlQuery);
            }
            String interval = (String) parsedQuery.params.get("interval");
            String period = (String) parsedQuery.params.get("period");
            // Only these interval codes are served; any other value, including a missing one,
            // writes no body in this branch.
            if ("15M".equals(interval) || "30M".equals(interval) || "60M".equals(interval) || "H".equals(interval) ||
                    "D".equals(interval) || "W".equals(interval) || "M".equals(interval) || "Y".equals(interval) || "Default".equals(interval)) {
                long queryStart = (long) parsedQuery.params.get("start");
                long queryEnd = (long) parsedQuery.params.get("end");

                // For "Week", the given start and end are replaced by the bounds of the week
                // containing start. The week is computed in the system default zone and begins on
                // the user-defined start day, so the "end" parameter is not used.
                if (period.equals("Week")) {
                    ZonedDateTime ref = ZonedDateTime.ofInstant(Instant.ofEpochMilli(queryStart), ZoneId.systemDefault());
                    AbsoluteTimeRange absoluteTimeRange = AbsoluteTimeRange.startOfWeek(ref, BN4EnergyManager.getUserDefinedStartOfWeek());
                    queryStart = absoluteTimeRange.start();
                    queryEnd = absoluteTimeRange.end();
                }

                boolean shouldCalculateCost = (boolean) parsedQuery.params.get("cost");
                boolean aggregateRollup = (boolean) parsedQuery.params.get("aggregate");
                JSONArray aggData = new JSONArray();
                for (String ord : ordsList) {
                    BOrd aggOrd = BOrd.make(ord);
                    final BObject aggregator = aggOrd.get(Sys.getStation(), null);
                    if ((aggregator instanceof BMeterAggregator) && aggOrd.resolve(Sys.getStation(), op.getUser()).canRead() && ((BMeterAggregator) aggregator).getMeters().length > 0) {
                        JSONObject result = EvCodec.hisReadEvDb((BMeterAggregator) aggregator, queryStart, queryEnd, getInterval(interval), shouldCalculateCost, aggregateRollup);
                        // Each entry gets its display name and the ord that selected it, so the
                        // client can match results to requests.
                        result.put("name", ((BMeterAggregator) aggregator).getDisplayName(null));
                        result.put("ord", ord);
                        aggData.put(result);
                    }
                }
                JSONObject data = new JSONObject();
                data.put("data", aggData);

                response.getWriter().println(data);
            }
        }

        // Everything runs inside try. UnresolvedException gives "Ord unresolved", and any other
        // exception gives a generic error; both are JSON under status 200.
        if (commandRequested == EvConstants.GET_SCHEDULE_DATA) {
            HttpServletResponse response = op.getResponse();
            try {
                response.setStatus(HttpServletResponse.SC_OK);
                String scheduleOrd = (String) parsedQuery.params.get("ord");
                BOrd ordToSchedule = BOrd.make(scheduleOrd);
                //Resolve the ord to see if we have permissions
                OrdTarget target = ordToSchedule.resolve(Sys.getStation(), op.getUser());
                if (!target.canRead()) {
                    response.getWriter().println(EvCodec.sendError(-1, NO_USER_PERMISSION + scheduleOrd));
                    return;
                }
                // A target that is not a BControlSchedule throws ClassCastException, which the
                // generic catch turns into an error message.
                BControlSchedule schedule = (BControlSchedule) target.get();
                if (schedule == null) {
                    response.getWriter().println(EvCodec.sendError(-1, "Schedule not found " + scheduleOrd));
                    return;
                }
                // The strings are parsed as epoch milliseconds, which is what BAbsTime.make(long)
                // takes. A non-numeric value throws and reaches the generic catch.
                Long queryStart = Long.parseLong((String) parsedQuery.params.get("start"));
                Long queryEnd = Long.parseLong((String) parsedQuery.params.get("end"));

                if (!EvCodec.isValidTime(queryStart)) {
                    response.getWriter().println(EvCodec.sendError(-1, "Invalid start time " + queryStart));
                    return;
                }

                if (!EvCodec.isValidTime(queryEnd)) {
                    response.getWriter().println(EvCodec.sendError(-1, "Invalid end time " + queryEnd));
                    return;
                }
                response.getWriter().println(EvCodec.encodeSchedule(schedule, BAbsTime.make(queryStart), BAbsTime.make(queryEnd), scheduleOrd));
            }catch(UnresolvedException e){
                ApiUtil.LOG.trace("",e);
                response.getWriter().println(EvCodec.sendError(-1, "Ord unresolved"));
                return;
            }catch(Exception e){
                ApiUtil.LOG.trace("",e);
                response.getWriter().println(EvCodec.sendError(-1, "Error processing request "));
                return;
            }

        }

        // Serves one aggregator. Its ord is given relative to activeOrd, and it must be readable
        // by the user and have at least one meter. Unlike aggext, an unknown interval here gets an
        // explicit "Invalid Interval" error.
        if (commandRequested == EvConstants.GET_AGGREGATOR_DATA) {
            HttpServletResponse response = op.getResponse();
            response.setStatus(HttpServletResponse.SC_OK);

            String baseOrd = getBaseOrd(parsedQuery);
            String hisOrd = (String) parsedQuery.params.get("ord");
            String interval = (String) parsedQuery.params.get("interval");
            String period = (String) parsedQuery.params.get("period");
            if ("15M".equals(interval) || "30M".equals(interval) || "60M".equals(interval) || "H".equals(interval) ||
                    "D".equals(interval) || "W".equals(interval) || "M".equals(interval) || "Y".equals(interval) || "Default".equals(interval)) {
                long queryStart = (long) parsedQuery.params.get("start");
                long queryEnd = (long) parsedQuery.params.get("end");

                if (period.equals("Week")) {
                    ZonedDateTime ref = ZonedDateTime.ofInstant(Instant.ofEpochMilli(queryStart), ZoneId.systemDefault());
                    AbsoluteTimeRange absoluteTimeRange = AbsoluteTimeRange.startOfWeek(ref, BN4EnergyManager.getUserDefinedStartOfWeek());
                    queryStart = absoluteTimeRange.start();
                    queryEnd = absoluteTimeRange.end();
                }

                boolean shouldCalculateCost = (boolean) parsedQuery.params.get("cost");
                boolean aggregateRollup = (boolean) parsedQuery.params.get("aggregate");
                // The requested ord is combined with the base ord, so a client can address an
                // aggregator relative to activeOrd.
                BOrd absoluteOrd = BOrd.make(BOrd.make(baseOrd), hisOrd);

                BObject resolvedBObj = null;
                try {
                    // Resolution failures are caught so that a bad ord becomes an error message
                    // that echoes hisOrd rather than an exception.
                    resolvedBObj = absoluteOrd.get();
                } catch (Exception e) {
                    response.getWriter().println(EvCodec.sendError(-1, "Invalid Aggregator Ord - " + absoluteOrd.encodeToString(), hisOrd));
                    return;
                }

                if (resolvedBObj instanceof BMeterAggregator) {
                    BMeterAggregator aggregator = (BMeterAggregator) resolvedBObj;
                    // Verify if a user has read access
                    if (aggregator.getSlotPathOrd().resolve(Sys.getStation(), op.getUser()).canRead()) {
                        // Handle case when aggregator has no meters
                        if (aggregator.getMeters().length > 0) {
                            JSONObject result = EvCodec.hisReadEvDb(aggregator, queryStart, queryEnd, getInterval(interval), shouldCalculateCost, aggregateRollup);
                            response.getWriter().println(result);
                        } else {
                            response.getWriter().println(EvCodec.sendError(-1, "No Meters Found - " + absoluteOrd.encodeToString(), hisOrd));
                        }
                    } else {
                        response.getWriter().println(EvCodec.sendError(-1, NO_USER_PERMISSION + hisOrd));
                    }
                } else {
                    response.getWriter().println(EvCodec.sendError(-1, "Invalid Aggregator Ord - " + absoluteOrd.encodeToString(), hisOrd));
                }
            } else {
                response.getWriter().println(EvCodec.sendError(-1, "Invalid Interval - " + interval));
            }
        }

        if (commandRequested == EvConstants.GET_ALL_AGGREGATORS) {
            processGetAllMeterAggs(op);
            return;
        }

        if (commandRequested == EvConstants.GET_METER_TREE) {
            processGetMeterTree(op);
            return;
        }

        if (commandRequested == EvConstants.GET_SCHEDULE_TREE) {
            processGetScheduleTree(op);
            return;
        }

        if (commandRequested == EvConstants.GET_METER_AGG_HISTORIES) {
            processGetMeterAggHistories(op, (String) parsedQuery.params.get("uid"));
        }
    }

    /**
     * activeOrd is always present for this request type, because determineQuery defaults it. It is
     * empty only when the client sends "activeOrd=" explicitly, and then the station's nav ord
     * relative to the session is used.
     */
    private String getBaseOrd(ParsedQuery parsedQuery) {
        String baseOrd = (String) parsedQuery.params.get("activeOrd");


        if(baseOrd.isEmpty()) {
            baseOrd = Sys.getStation().getNavOrd().relativizeToSession().toString();
        }
        return baseOrd;
    }

    /**
     * Maps an interval code to an Interval. "60M" and "H" both mean 60 minutes. Callers pass only
     * codes already checked against the allowed list, or "Y", so "Default" is the only value that
     * reaches the preferred-interval fallback.
     */
    private static Interval getInterval(String interval) {
        switch (interval) {
            case "M":
                return new Interval(1, ChronoUnit.MONTHS);
            case "Y":
                return new Interval(1,ChronoUnit.YEARS);
            case "D":
                return new Interval(1,ChronoUnit.DAYS);
            case "W":
                return new Interval(1,ChronoUnit.WEEKS);
            case "60M":
            case "H":

                return new Interval(60,ChronoUnit.MINUTES);
            case "30M":
                return new Interval(30,ChronoUnit.MINUTES);

            case "15M":
                return new Interval(15,ChronoUnit.MINUTES);
            default:
                return EV.getPreferredInterval();

        }


    }

    /**
     * List all meter aggregators in station
     * @param op
     */
    private void processGetAllMeterAggs(WebOp op) throws IOException {
        HttpServletResponse response = op.getResponse();
        response.setStatus(HttpServletResponse.SC_OK);

        // print, not println, so no line break follows the JSON.
        response.getWriter().print(EvCodec.getAllMeters());
    }

    /**
     * List all folders with meter aggregators
     *
     */
    private void processGetMeterTree(WebOp op) throws IOException {
        HttpServletResponse response = op.getResponse();
        response.setStatus(HttpServletResponse.SC_OK);

        // The requesting user is passed so EvCodec can build the tree for that user.
        response.getWriter().print(EvCodec.getMeterTree(op.getUser()));
    }

    private void processGetScheduleTree(WebOp op) throws IOException {
        HttpServletResponse response = op.getResponse();
        response.setStatus(HttpServletResponse.SC_OK);

        response.getWriter().print(EvCodec.getScheduleTree(op.getUser()));
    }

    private void processGetMeterAggHistories(WebOp op, String uid) throws IOException {
        HttpServletResponse response = op.getResponse();
        response.setStatus(HttpServletResponse.SC_OK);

        // The uid comes from the "uid" entry of the parsed parameters.
        response.getWriter().print(EvCodec.getAggHistories(uid));
    }

    /**
     * Carries the request code and its parameters from determineQuery to processRequestedCommand.
     * requestType starts as INVALID_URL, so unmatched paths fall to the 400 branch. The map is
     * untyped; its values are cast by key in the dispatcher.
     */
    private static class ParsedQuery {
        private int requestType = EvConstants.INVALID_URL;
        private Map params = new HashMap();

        @Override
        public String toString() {
            StringBuilder buff = new StringBuilder();
            // Used in trace logging, where the code is shown as a phrase.
            buff.append("Request type : " + ApiUtil.codeToPhrase(requestType));
            buff.append(" | Request parms : " + params.toString());
            return buff.toString();
        }
    }

    /**
     * Resolves the query ord against the station with no user, expects a BITable, and takes the
     * first column of each row as an ord string. A failure prints a message to standard output and
     * returns whatever was collected. A non-table result fails the cast and gives an empty set,
     * and a failure in the loop keeps the rows read before it. Callers rely on the empty set to
     * tell that nothing matched.
     */
    Set<String> resolveQuery(String query){
        Set<String> ordsList = new HashSet<>();
        try {
            BOrd ord  = BOrd.make(query);
            BITable myTable = (BITable) ord.get(Sys.getStation(), null);
            ColumnList columns = myTable.getColumns();
            Column ordColumn = columns.get(0);
            try (TableCursor c = myTable.cursor()) {
                while (c.next()) {
                    // The cell's string form, with a null context, is used as the ord text.
                    String ordString = c.cell(ordColumn).toString(null);
                    BOrd.make(ordString);
                    ordsList.add(ordString);
                }
            } catch (Exception e){
                System.out.print("Failed to read result of BQL query");
            }
        }catch (Exception ex){
            System.out.print("Failed to get aggregators from Station");
        }
        return ordsList;
    }
}
