/*
 * Imports timestamp/value rows from a CSV file into a numeric Niagara history. The execute action
 * is posted to the energy manager's aggregator worker pool. doExecute then creates or reconfigures
 * the history with a config built from the overrides held in the config child. It parses each row
 * with SimpleDateFormat or a java.time pattern, depending on dateTimeParsingStrategy, and writes
 * the records back through HistoryMerger, which keeps them sorted and unique by timestamp. In
 * merge mode existing records are combined with the CSV rows, and the CSV row wins on an equal
 * timestamp; otherwise the history is cleared and replaced. Progress and failures are reported
 * through the status property.
 */
package com.telritec.n4energymanager.degreedays;

import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.EvLog;
import com.opencsv.CSVReader;

import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.baja.collection.BITable;
import javax.baja.file.BIFile;
import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * The slot annotations mirror the Property and Action constants near the end of the class, so a
 * slot change must be made in both places.
 */
@NiagaraType
@NiagaraProperties({
        // importPolicy true means merge and false means overwrite (see isMerge);
        // dateTimeParsingStrategy legacy selects SimpleDateFormat and any other value selects
        // DateTimeFormatter.
        @NiagaraProperty(name = "status", type = "String", defaultValue = "", flags = Flags.READONLY),
        @NiagaraProperty(name = "file", type = "BOrd", defaultValue = "BOrd.DEFAULT"),
        @NiagaraProperty(name = "timeFormat", type = "String", defaultValue = ""),
        @NiagaraProperty(name = "historyId", type = "BHistoryId", defaultValue = "BHistoryId.DEFAULT"),
        @NiagaraProperty(name = "facets", type = "BFacets", defaultValue = "BFacets.DEFAULT", flags = Flags.READONLY | Flags.HIDDEN),
        @NiagaraProperty(name = "importPolicy", type = "boolean", defaultValue = "false", facets = @Facet("BFacets.makeBoolean(\"Merge with existing history\",\"Overwrite existing history\")")),
        @NiagaraProperty(name = "escapeHistoryName", type = "boolean", defaultValue = "false"),
        @NiagaraProperty(name = "dateTimeParsingStrategy", type = "BDateTimeParser", defaultValue = "BDateTimeParser.legacy",
                flags = Flags.HIDDEN),
        @NiagaraProperty(name = "config", type = "BComponent", defaultValue = "new BComponent()", flags = Flags.READONLY)
})
@NiagaraAction(name = "execute", flags = Flags.ASYNC)
public class BCsvHistoryImport
        extends BComponent {

    public String getStatus() {
        return getString(status);
    }

    public void setStatus(String s) {
        setString(status, s, null);
    }

    public BOrd getFile() {
        return (BOrd) get(file);
    }

    public void setFile(BOrd v) {
        set(file, v, null);
    }

    public String getTimeFormat() {
        return getString(timeFormat);
    }

    public void setTimeFormat(String s) {
        setString(timeFormat, s, null);
    }

    public BHistoryId getHistoryId() {
        return (BHistoryId) get(historyId);
    }

    public void setHistoryId(BHistoryId v) {
        set(historyId, v, null);
    }

    public BFacets getFacets() {
        return (BFacets) get(facets);
    }

    public void setFacets(BFacets v) {
        set(facets, v, null);
    }

    public boolean getImportPolicy() {
        return getBoolean(importPolicy);
    }

    public void setImportPolicy(boolean b) {
        setBoolean(importPolicy, b, null);
    }

    public boolean getEscapeHistoryName() {
        return getBoolean(escapeHistoryName);
    }

    public void setEscapeHistoryName(boolean b) {
        setBoolean(escapeHistoryName, b, null);
    }

    public BDateTimeParser getDateTimeParsingStrategy() {
        return (BDateTimeParser) get(dateTimeParsingStrategy);
    }

    public void setDateTimeParsingStrategy(BDateTimeParser v) {
        set(dateTimeParsingStrategy, v, null);
    }

    public BComponent getConfig() {
        return (BComponent) get(config);
    }

    public void setConfig(BComponent v) {
        set(config, v, null);
    }

    public void execute() {
        invoke(execute, null, null);
    }

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BCsvHistoryImport.class);

    @Override
    public void started()
            throws Exception {
        // Seeds the config child with default overrides, so getTz finds a timeZone value before
        // any import runs.
        ensureDefaultOverridesExist();
    }

    @Override
    public IFuture post(Action action, BValue arg, Context cx) {
        // Runs the import on a pool thread rather than the caller's. If the energy manager service
        // is absent, the action is dropped without error, and null is returned either way.
        if (action.equals(execute)) {
            BN4EnergyManager.get().ifPresent(service -> service.getAggregatorWorkerPool().post(new Invocation(this, action, arg, cx)));
            return null;
        } else {
            return super.post(action, arg, cx);
        }
    }

    public void doExecute() {
        // Both parsers are built once per run from timeFormat and the timeZone override, and only
        // the one matching the strategy is used.
        boolean merge = isMerge();
        SimpleDateFormat legacyDateTimeParser = getLegacyDateTimeParser();
        DateTimeFormatter dateTimeParser = getDateTimeParser();
        // With escaping on, the history name goes through SlotPath.escape and the device name is
        // kept.
        BHistoryId historyId = getHistoryId(getEscapeHistoryName());
        try (HistoryDatabaseConnection dbConnection = (HistoryDatabaseConnection) EV.getDbConnection()) {
            BIHistory history = dbConnection.getHistory(historyId);
            BHistoryConfig oldHistoryConfig = dbConnection.getHistoryDatabase().getConfig(historyId);
            // The record type is always numeric trend, whatever the existing config says.
            BHistoryConfig historyConfig = new BHistoryConfig(historyId, BTypeSpec.make(BNumericTrendRecord.TYPE));
            historyConfig.setSourceHandle(getHandleOrd());

            if (oldHistoryConfig != null) {
                // Carries over the existing interval, so reconfiguring does not reset it.
                historyConfig.setInterval(oldHistoryConfig.getInterval());
            }
            historyConfig = makeMergedConfig(historyConfig, oldHistoryConfig);

            if (history == null) {
                setStatus("creating history");
                dbConnection.createHistory(historyConfig);
                // Re-fetched after creation, because createHistory does not hand back the history.
                history = dbConnection.getHistory(historyId);

                if (Objects.isNull(history)) {
                    String msg = "Cannot create history with id " + historyId + " for " + this.getSlotPathOrd();
                    EV.LOG.severe(msg);
                    setStatus(msg);
                    return;
                }
            } else {
                setStatus("configure history");
                dbConnection.reconfigureHistory(historyConfig);
            }

            List<BNumericTrendRecord> csvRecords = new ArrayList<>();
            // A file ord that does not resolve to a BIFile throws here, and the outer catch turns
            // that into an "err" status.
            BIFile csvFile = (BIFile) this.getFile().get();
            InputStreamReader reader = new InputStreamReader(csvFile.getInputStream());
            CSVReader csvReader = new CSVReader(reader);
            try {
                csvReader.iterator().forEachRemaining(d -> {
                    try {
                        EV.LOG.fine(Arrays.toString(d));
                        // Skips a header row whose first cell is "ts" and any row with fewer than
                        // two cells. A zero-length row throws on d[0] first, and the outer catch
                        // below swallows it.
                        if ("ts".equalsIgnoreCase(d[0].trim()) || d.length < 2) {
                            return;
                        }
                        try {
                            BAbsTime ts;
                            if (BDateTimeParser.legacy.equals(getDateTimeParsingStrategy())) {
                                ts = parseDateTime(d[0], legacyDateTimeParser);
                            } else {
                                ts = parseDateTime(d[0], dateTimeParser);
                            }
                            // Only the second cell is read as the value, so extra columns are
                            // ignored, and every record gets ok status.
                            double v = Double.parseDouble(d[1]);
                            BNumericTrendRecord record = new BNumericTrendRecord()
                                    .set(ts, v, BStatus.ok);
                            csvRecords.add(record);
                        } catch (ParseException e) {
                            EV.LOG.info(String.format("Could not parse %s into LocalDateTime/ZonedDateTime", d[0]));
                            EV.logException(e);
                        } catch (NumberFormatException e) {
                            EV.LOG.info(String.format("Could not parse %s as a number", d[1]));
                            EV.logException(e);
                        } catch (Exception e) {
                            EV.LOG.info(String.format("Could not process %s %s", d[0], d[1]));
                            EV.logException(e);
                        }
                    } catch (Exception e) {
                        EvLog.LOG.log(Level.FINEST, e.getMessage(), e);
                    }
                });
            } finally {
                closeReader(reader);
            }
            // By this point the history has already been created or reconfigured, so an empty file
            // leaves that change in place and records nothing new.
            if (csvRecords.isEmpty()) {
                String msg = "No of csv records processed is zero for " + this.getSlotPathOrd();
                EV.LOG.severe(msg);
                setStatus(msg);
                return;
            }

            // Effectively final copy of history, needed by the append lambdas below.
            final BIHistory finalHistory = history;
            final HistoryMerger merger = new HistoryMerger();
            // Adds a copy of each record; records that are not trend records are logged and
            // dropped.
            final Consumer<BHistoryRecord> appendToMerger = r -> {
                try {
                    if (r instanceof BTrendRecord) {
                        merger.append((BTrendRecord) r.newCopy());
                    } else {
                        EV.LOG.info("type not supported " + r.getType());
                    }
                } catch (Exception ex) {
                    EvLog.LOG.log(Level.FINEST, ex.getMessage(), ex);
                }
            };

            if (merge) {
                BAbsTime lastTimestamp = dbConnection.getLastTimestamp(history);
                // Reads every existing record, from BAbsTime.DEFAULT up to the last stored
                // timestamp.
                BITable<BHistoryRecord> existingRecords = dbConnection.timeQuery(history, BAbsTime.DEFAULT, lastTimestamp);
                setStatus("Merging Records");
                EV.LOG.fine("Merging records");
                // Existing records go in first and CSV rows second, so a CSV row replaces an
                // existing record with the same timestamp.
                existingRecords.cursor().stream().forEach(appendToMerger);
                csvRecords.stream().forEach(appendToMerger);
                if (merger.getFirstRecord().isPresent()) {
                    dbConnection.clearAllRecords(history.getId());
                    // Records are re-appended in ascending timestamp order from the merger's
                    // sorted map.
                    merger.forEachRecord(r -> dbConnection.append(finalHistory, r));
                }
            } else {
                // Overwrite mode keeps only the CSV rows, sorted and with duplicate timestamps
                // collapsed to the last row read.
                csvRecords.stream().forEach(appendToMerger);
                dbConnection.clearAllRecords(history.getId());
                if (merger.getFirstRecord().isPresent()) {
                    dbConnection.clearAllRecords(history.getId());
                    merger.forEachRecord(r -> dbConnection.append(finalHistory, r));
                }
            }
            setStatus("Import Complete");
            EvLog.trace("Csv import complete " + this.getSlotPathOrd());
        } catch (Exception e) {
            setStatus("err " + e.getMessage());
            EvLog.LOG.log(Level.FINEST, e.getMessage(), e);
        }
    }

    private static void closeReader(InputStreamReader reader) {
        try {
            reader.close();
        } catch (Exception e) {
            EvLog.LOG.log(Level.FINEST, e.getMessage(), e);
        }
    }


    // The parser already carries the configured zone, so the parsed instant is tagged with that
    // same zone.
    private BAbsTime parseDateTime(String dateTime, SimpleDateFormat parser) throws ParseException {
        Date parsedDate = parser.parse(dateTime);
        return BAbsTime.make(parsedDate.getTime(), getTz());
    }

    // parseBest tries ZonedDateTime first, then LocalDateTime. A pattern with zone fields keeps
    // the zone from the text. Otherwise, with pattern "yyyy-MM-dd HH:mm", the input "2024-03-01
    // 10:00" becomes 10:00 in the configured time zone. The result is always expressed in the
    // configured zone, with the instant kept.
    private BAbsTime parseDateTime(String dateTime, DateTimeFormatter parser) throws Exception {
        TemporalAccessor parsedDateTime = parser.parseBest(dateTime, ZonedDateTime::from, LocalDateTime::from);

        ZonedDateTime zonedDateTime;
        if (parsedDateTime instanceof ZonedDateTime) {
            zonedDateTime = (ZonedDateTime) parsedDateTime;
        } else if (parsedDateTime instanceof LocalDateTime) {
            LocalDateTime localDateTime = (LocalDateTime) parsedDateTime;
            zonedDateTime = ZonedDateTime.of(localDateTime, getTz().getJavaTimeZone().toZoneId());
        } else {
            throw new Exception(String.format("could not parse date time %s", dateTime));
        }

        if (Objects.isNull(zonedDateTime)) {
            throw new Exception(String.format("could not parse date time %s into LocalDateTime/ZonedDateTime", dateTime));
        }

        return BAbsTime.make(zonedDateTime.toInstant().toEpochMilli(), getTz());
    }

    // Always uses the legacy parser, whatever dateTimeParsingStrategy is set to, and builds a new
    // one on each call.
    public final BAbsTime parseDateTime(String dateTime) throws ParseException {
        return parseDateTime(dateTime, getLegacyDateTimeParser());
    }

    // Created anew on each call, so no SimpleDateFormat instance is shared between runs or
    // threads.
    private SimpleDateFormat getLegacyDateTimeParser() {
        SimpleDateFormat parser = new SimpleDateFormat(getTimeFormat());
        parser.setTimeZone(getTz().getJavaTimeZone());
        return parser;
    }

    // No zone is attached here; parseDateTime supplies the configured zone when the text has none.
    private DateTimeFormatter getDateTimeParser() {
        return DateTimeFormatter.ofPattern(getTimeFormat());
    }

    // Keyed by timestamp in a TreeMap, so a later append at the same timestamp replaces the
    // earlier record, and iteration runs from earliest to latest.
    private class HistoryMerger {
        private TreeMap<BAbsTime, BTrendRecord> records;

        public HistoryMerger() {
            records = new TreeMap<>();
        }

        /**
         * Yields the earliest timestamp, and its callers use it only to test whether any record
         * was added.
         */
        private Optional<BAbsTime> getFirstRecord() {
            return records.keySet().stream().findFirst();
        }

        private void append(BTrendRecord trendRecord) {
            if (records.containsKey(trendRecord.getTimestamp())) {
                EV.LOG.fine("overwriting " + records.get(trendRecord.getTimestamp()) + " with " + trendRecord);
            }
            records.put(trendRecord.getTimestamp(), trendRecord);
        }

        private void forEachRecord(Consumer<BTrendRecord> action) {
            records.values().stream().forEach(action);
        }
    }

    private boolean isMerge() {
        return getImportPolicy();
    }

    private BComponent getConfigOverrides() {
        return getConfig();
    }

    // Adds only the overrides that are missing: unlimited capacity, roll full policy, default
    // facets and the station's local time zone. Values a user has already set are kept.
    private void ensureDefaultOverridesExist() {
        addIfDoesNotExist("capacity", BCapacity.makeUnlimited());
        addIfDoesNotExist("fullPolicy", BFullPolicy.roll);
        addIfDoesNotExist("valueFacets", BFacets.DEFAULT);
        addIfDoesNotExist("timeZone", BTimeZone.getLocal());
    }

    private void addIfDoesNotExist(String name, BValue value) {
        if (getConfigOverrides().get(name) == null) {
            getConfigOverrides().add(name, value);
        }
    }

    private BTimeZone getTz() {
        // Both date parsers and the merged history config read this override.
        return (BTimeZone) getConfigOverrides().get("timeZone");
    }

    public void setTimeZone(BTimeZone tz) {
        getConfigOverrides().set("timeZone", tz);
    }

    // Slot constants behind the getters and setters above; their flags and defaults match the
    // annotations.
    public static final Property status = newProperty(Flags.READONLY, "", null);
    public static final Property file = newProperty(0, BOrd.DEFAULT, null);
    public static final Property timeFormat = newProperty(0, "", null);
    public static final Property historyId = newProperty(0, BHistoryId.DEFAULT, null);
    public static final Property facets = newProperty(Flags.READONLY | Flags.HIDDEN, BFacets.DEFAULT, null);
    public static final Property importPolicy = newProperty(0, false, BFacets.makeBoolean("Merge with existing history", "Overwrite existing history"));
    public static final Property escapeHistoryName = newProperty(0, false, null);
    public static final Property dateTimeParsingStrategy = newProperty(Flags.HIDDEN, BDateTimeParser.legacy, null);
    public static final Property config = newProperty(Flags.READONLY, new BComponent(), null);

    public static final Action execute = newAction(Flags.ASYNC, null);


    // Starts from a deep copy of the base config. Each property of the config child then either
    // overwrites the config property with the same name or is added as a new slot with its own
    // flags and facets; for example, the timeZone override replaces the config's time zone. Values
    // are copied with newCopy(true), so the child's own values are never moved into the config.
    public BHistoryConfig makeMergedConfig(BHistoryConfig historyConfig, BHistoryConfig oldHistoryConfig) {
        BHistoryConfig newConfig = (BHistoryConfig) historyConfig.newCopy(true);
        BComponent configChanges = getConfigOverrides();
        Property[] props = configChanges.getPropertiesArray();
        for (int i = 0; i < props.length; i++) {

            Property src = props[i];
            BValue newSrc = configChanges.get(src).newCopy(true);
            Property configProp = newConfig.getProperty(src.getName());

            if (configProp == null) {
                newConfig.add(src.getName(), newSrc,
                        configChanges.getFlags(src), configChanges.getSlotFacets(src), null);
            } else {
                newConfig.set(configProp, newSrc);
            }
        }

        try {
            BOrd sourceOrd = getSourceOrd();

            // Keeps the existing history's source list if it has any entries; otherwise this
            // component's ord becomes the sole source.
            if (oldHistoryConfig == null || oldHistoryConfig.getSource().size() < 1) {
                newConfig.setSource(BOrdList.make(sourceOrd));
            } else {
                newConfig.setSource(oldHistoryConfig.getSource());
            }
        } catch (Exception ex) {
            EvLog.LOG.log(Level.FINEST, ex.getMessage(), ex);
        }

        Optional<Slot> historyDisplayName = newConfig.getSlots().stream().filter(s -> s.getName().equalsIgnoreCase("historyDisplayName")).findFirst();

        // With escaping on and no slot named historyDisplayName (in any case), the raw unescaped
        // name from historyId becomes the display format.
        if (!historyDisplayName.isPresent() && getEscapeHistoryName()) {
            String formatString = getHistoryId().getHistoryName();
            newConfig.add("historyDisplayName", BFormat.make(formatString));
        }

        return newConfig;
    }

    private BHistoryId getHistoryId(boolean escaped) {
        BHistoryId src = getHistoryId();
        if (escaped) {
            return BHistoryId.make(src.getDeviceName(), SlotPath.escape(src.getHistoryName()));
        } else {
            return src;
        }
    }

    // Gives the session base ord joined with the slot path when this component sits in a space
    // that has one, and the bare slot path otherwise.
    private BOrd getSourceOrd() {
        BComponentSpace cs = this.getComponentSpace();
        if (cs == null) {
            return this.getSlotPathOrd();
        }

        BOrd base = cs.getOrdInSession();
        if (base == null) {
            return this.getSlotPathOrd();
        }

        return BOrd.make(base, this.getSlotPathOrd());
    }
}
