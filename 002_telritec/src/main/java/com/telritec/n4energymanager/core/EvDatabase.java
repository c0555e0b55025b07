/*
 * Stores time series on disk below the station home and reads them back. Each store is a folder
 * holding an index.json and one ".eves" file per calendar month. The folder is either device
 * name/history name for a BIHistory, or the slot path taken from an ord string. Saving splits the
 * series into UTC months with chunkTimeSeries, writes only months whose hash is new or has
 * changed, and writes the index last. The history overload also deletes months that are no longer
 * present. Queries widen the range to whole months, read and append each month in turn, log and
 * skip months that are missing or unreadable, and then filter the result to the exact range.
 */
package com.telritec.n4energymanager.core;

import com.telritec.energyvision.aggregator.Interval;
import com.telritec.energyvision.aggregator.TimeSeries;
import com.telritec.n4energymanager.core.compression.TSV2;
import com.telritec.n4energymanager.core.data.Index;
import com.telritec.n4energymanager.core.data.IndexDataType;
import com.telritec.n4energymanager.license.ProductName;
import com.telritec.n4energymanager.util.EvLog;
import com.telritec.n4energymanager.util.Utils;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Objects;
import java.util.logging.Logger;

import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.sys.Sys;

/**
 * N4EnergyManager "database" storage for historical energy data. Each series
 * history keeps its own data grouped by month with an additional hash per month,
 * so months with identical data are not written again.
 */
public class EvDatabase
{
    private static final Logger LOGGER = Logger.getLogger("n4em.db");

    /**
     * Not instantiable; every member is static.
     */
    private EvDatabase()
    {
    }

    /**
     * Write series into its Index file.
     *
     * @param index Index
     */
    private static void writeIndex(Index index)
            throws IOException
    {
        BIHistory history = index.getHistory();
        LOGGER.fine("write index file for history = [" + history.getId().encodeToString() + "]");
        // Files.write does not create parent folders, so the folder is made first; a history that
        // has never been saved would otherwise fail on write.
        confirmHistoryExists(history);
        Files.write(Paths.get(getIndexPath(history)), index.getBytes());
    }

    /**
     * Same as the history overload, but the folder comes from the slot path of the ord.
     */
    private static void writeIndex(String ord, Index index)
            throws IOException
    {
        confirmHistoryExists(ord);
        Files.write(Paths.get(getIndexPath(ord)), index.getBytes());
    }

    /**
     * Get index for history.
     *
     * @param history Aggregator
     * @return Index
     */
    private static Index getIndex(BIHistory history)
    {
        // Never returns null. A missing index, or one that fails to read or parse, falls back to
        // an empty NUMBER index in the history's time zone. Every month then counts as absent, so
        // the next save rewrites all of them.
        Path indexPath = Paths.get(getIndexPath(history));
        if (Files.exists(indexPath)) {
            try {
                LOGGER.finest("Reading index file: " + indexPath);
                byte[] bytes = Files.readAllBytes(indexPath);
                JSONObject indexObject = new JSONObject(new String(bytes));
                return new Index(history, indexObject);
            } catch (Exception e) {
                EvLog.LOG.severe("Failed to parse series file: " + indexPath);
            }
        } else {
            EvLog.message("Series index file did not exist at: " + indexPath);
        }

        // The exception is swallowed, so callers cannot tell a corrupt index from a series that
        // was never saved.
        return new Index(history, IndexDataType.NUMBER, history.getConfig().getTimeZone().getJavaTimeZone().toZoneId());
    }

    private static Index getIndex(String ord)
    {
        Path indexPath = Paths.get(getIndexPath(ord));
        if (Files.exists(indexPath)) {
            try {
                LOGGER.finest("Reading index file: " + indexPath);
                byte[] bytes = Files.readAllBytes(indexPath);
                JSONObject indexObject = new JSONObject(new String(bytes));
                return new Index(ord, indexObject);
            } catch (Exception e) {
                EvLog.LOG.severe("Failed to parse series file: " + indexPath);
            }
        } else {
            EvLog.message("Series index file did not exist at: " + indexPath);
        }

        // The ord overload has no history to take a time zone from, so its fallback index is built
        // without one.
        return new Index(ord, IndexDataType.NUMBER);
    }

    private static String getMonthPath(BIHistory history, int year, int month)
    {
        // The same key names the index entry and the month file, "<key>.eves". Save's delete step
        // relies on this when it turns leftover index keys back into file paths.
        return getMonthPath(history, Index.getHashKey(year, month));
    }

    private static String getMonthPath(String ord, int year, int month)
    {
        return getMonthPath(ord, Index.getHashKey(year, month));
    }

    /**
     * The caller's key is used verbatim as the file base name.
     */
    private static String getMonthPath(BIHistory history, String monthHash)
    {
        return getHistoryFolderPath(history) +
                File.separator +
                monthHash +
                ".eves";
    }

    private static String getMonthPath(String ord, String monthhash)
    {
        return getScheduleFolderPath(ord) +
                File.separator +
                monthhash +
                ".eves";
    }

    private static void confirmHistoryExists(BIHistory history)
            throws IOException
    {
        // Files.createDirectories also makes any missing parents. The exists check only skips that
        // call when the folder is already there.
        Path seriesPath = Paths.get(getHistoryFolderPath(history));
        if (Files.exists(seriesPath)) {
            return;
        }

        Files.createDirectories(seriesPath);
    }

    private static void confirmHistoryExists(String ord)
            throws IOException
    {
        Path seriesPath = Paths.get(getScheduleFolderPath(ord));
        if (Files.exists(seriesPath)) {
            return;
        }

        Files.createDirectories(seriesPath);
    }

    private static String getIndexPath(BIHistory history)
    {
        return getHistoryFolderPath(history) +
                File.separator +
                "index.json";
    }

    private static String getIndexPath(String ord)
    {
        return getScheduleFolderPath(ord) +
                File.separator +
                "index.json";
    }

    private static String getHistoryFolderPath(BIHistory history)
    {

        BHistoryId historyId = history.getId();
        // Gives <db path>/<device name>/<history name>, so two histories with the same device and
        // history name share one folder.
        return getDbPath() +
                File.separator +
                historyId.getDeviceName() +
                File.separator +
                historyId.getHistoryName();
    }

    private static String getScheduleFolderPath(String ord)
    {

        StringBuilder path = new StringBuilder();
        path.append(getDbPath());
        // Only the text after the last "slot:/" is used (6 is that prefix's length). For example,
        // "station:|slot:/Drivers/Tariffs/Day" maps to <db>/Drivers/Tariffs/Day. An ord without
        // "slot:/" maps to the db folder itself.
        int start_index = ord.lastIndexOf("slot:/");
        if (start_index != -1) {
            String newOrd = ord.substring(start_index + 6);
            String[] pathParts = newOrd.split("/");
            for (String s : pathParts) {
                path.append(File.separator).append(s);
            }
        }

        return path.toString();
    }

    private static String getDbPath()
    {
        // Rebuilt on every call. If the station home cannot be resolved, it falls back to "." (the
        // process working directory), giving ./<product>/data-db.
        String basePath = ".";
        try {
            basePath = Sys.getStationHome().getCanonicalPath();
        } catch (Exception e) {
            EvLog.error("Failed to get station home path. Using: " + basePath);
        }
        return basePath +
                File.separator +
                ProductName.getCamelCase() +
                File.separator +
                "data-db";
    }

    /**
     * Read month time series from the database.
     *
     * @param history              Aggregator
     * @param year                 Year
     * @param month                Month
     * @param integrityTolerance   Integrity tollerance: the max number of read errors
     * @param integrityThreshold   Minimum percentage of correct records to trust the result
     * @return Time series
     * @throws Exception Exception
     */
    private static TimeSeries readMonth(BIHistory history, int year, int month,
                                        int integrityTolerance, double integrityThreshold)
    throws Exception
    {
        // The index is read from disk again on every call, so a query spanning N months parses
        // index.json N times.
        Index index = getIndex(history);
        String hisString = history.getId().encodeToString();
        // The month file is read only if the index lists that month. An unlisted month throws, and
        // the callers catch that and treat it as no data. Integrity limits are passed straight to
        // the decoder.
        if (index.containsMonth(year, month)) {
            Path path = Paths.get(getMonthPath(history, year, month));
            try {
                EvLog.LOG.finest(String.format("Reading month file %d/%d for meter: %s", year, month, hisString));
                return TSV2.decompress(Files.readAllBytes(path), integrityTolerance, integrityThreshold);
            } catch (IOException e) {
                throw new Exception(String.format("Failed to read month file: %d/%d for meter %s.\n%s", month, year,
                        hisString, e));
            }
        }

        throw new Exception(String.format("Month %d/%d does not exist in index file for meter: %s", month, year,
                hisString));
    }

    private static TimeSeries readMonth(String ord, int year, int month,
            int integrityTolerance, double integrityThreshold)
    throws Exception
    {
        Index index = getIndex(ord);
        if (index.containsMonth(year, month)) {
            Path path = Paths.get(getMonthPath(ord, year, month));
            try {
                EvLog.LOG.finest(String.format("Reading month file %d/%d for meter: %s", year, month, ord));
                return TSV2.decompress(Files.readAllBytes(path), integrityTolerance, integrityThreshold);
            } catch (IOException e) {
                throw new Exception(String.format("Failed to read month file: %d/%d for meter %s.\n%s", month, year,
                        ord, e));
            }
        }

        throw new Exception(String.format("Month %d/%d does not exist in index file for meter: %s", month, year,
                ord));
    }

    /**
     * Get value before the specified timestamp.
     *
     * @param history            Aggregator
     * @param queryStart         Time from which to query the series start
     * @param defaultValue       Value to return if a previous value can not be found
     * @param integrityTolerance Integrity tollerance: the max number of read errors
     * @param integrityThreshold Minimum percentage of correct records to trust the result
     * @return Value before the start time or defaultValue
     */
    public static double queryValueBefore(BIHistory history, long queryStart, double defaultValue,
            int integrityTolerance, double integrityThreshold)
    {
        BHistoryId historyId = history.getId();

        Index index = getIndex(history);

        // Only the year and month of this value choose which file is read. Truncating to the day
        // does not change which month that is.
        ZonedDateTime queryMonth = Utils.toUTCTime(queryStart).truncatedTo(ChronoUnit.DAYS);

        TimeSeries result = new TimeSeries(integrityTolerance, integrityThreshold);
        double preValue = defaultValue;
        // At most two months are read. If neither read yields a record earlier than queryStart,
        // defaultValue is returned. Example: for queryStart on 15 March, if March's first record
        // is on 20 March, the loop moves to the month before it (found through the index) and
        // scans that month instead.
        for (int months = 0; months < 2; months++) {
            int startMonth = queryMonth.getMonthValue();
            int startYear = queryMonth.getYear();

            try {
                result = readMonth(history, startYear, startMonth, integrityTolerance, integrityThreshold);
                EvLog.trace(String.format("%s[%s]: %s", historyId.encodeToString(), Index.getHashKey(startYear, startMonth),
                        result));

                // Every record in this month is at or after queryStart, so nothing here can
                // precede it, and the scan is skipped in favour of an earlier month.
                if (result.getTimestamp(0) >= queryStart) {
                    queryMonth = index.getPreviousMonth(queryMonth);
                    continue;
                }
            } catch (Exception e) {
                LOGGER.config(String.format("Error reading month: %s", e.getMessage()));
                // When a read fails, the loop steps back one calendar month rather than using the
                // index. The scan below then runs over the previous result, which on the first
                // pass is the empty series.
                queryMonth = queryMonth.minusMonths(1);
            }

            // Records are scanned in order, keeping the last value before queryStart. The first
            // record at or after queryStart sets months to 2, which ends the outer loop as well.
            for (int i = 0; i < result.size(); i++) {
                if (result.getTimestamp(i) >= queryStart) {
                   months = 2;
                   break;
                }

                preValue = result.getValue(i);
            }
        }

        return preValue;
    }

    /**
     * Query records for an aggregator from its history.
     *
     * @param history            Aggregator
     * @param queryStart         Time from which to query the series start
     * @param queryEnd           Time up to which to query the series end
     * @param integrityTolerance Integrity tollerance: the max number of read errors
     * @param integrityThreshold Minimum percentage of correct records to trust the result
     * @return Time series
     */
    public static TimeSeries query(BIHistory history, long queryStart, long queryEnd,
                                   int integrityTolerance, double integrityThreshold)
    {
        BHistoryId historyId = history.getId();

        // Widened to midnight UTC on the first day of the start month, so whole month files are
        // loaded and trimmed at the end.
        ZonedDateTime start = Utils.toUTCTime(queryStart).with(TemporalAdjusters.firstDayOfMonth()).truncatedTo(
                ChronoUnit.DAYS);
        int startMonth = start.getMonthValue();
        int startYear = start.getYear();

        // Midnight UTC on the last day of the end month. The single-month test compares only the
        // month and year of start and end.
        ZonedDateTime end = Utils.toUTCTime(queryEnd).with(TemporalAdjusters.lastDayOfMonth()).truncatedTo(
                ChronoUnit.DAYS);
        int endMonth = end.getMonthValue();
        int endYear = end.getYear();

        // Create initial results from first month
        TimeSeries result = new TimeSeries(integrityTolerance, integrityThreshold);

        // A failed first month leaves the empty series built with the integrity limits, and later
        // months are appended to it.
        try {
            result = readMonth(history, startYear, startMonth, integrityTolerance, integrityThreshold);
            EvLog.trace(String.format("%s[%s]: %s", historyId.encodeToString(), Index.getHashKey(startYear, startMonth),
                    result));
        } catch (Exception e) {
            LOGGER.config(String.format("Error reading month: %s", e.getMessage()));
        }

        // Add rest of the months if query is for more than a month
        if (startMonth != endMonth || startYear != endYear) {
            // The extra day moves end to the first day of the following month. Example: a query
            // from 10 Jan to 5 Mar reads January, then February and March, and stops once start
            // reaches 1 Apr.
            end = end.plusDays(1);
            start = start.plusMonths(1);

            int failSafeLimit = 2400;
            int failSafeCount = 0;
            while (start.isBefore(end)) {
                startMonth = start.getMonthValue();
                startYear = start.getYear();

                try {
                    TimeSeries records = readMonth(history, startYear, startMonth, integrityTolerance,
                            integrityThreshold);
                    EvLog.trace(String.format("%s[%s]: %s", historyId.encodeToString(), Index.getHashKey(startYear, startMonth),
                            records));
                    result.append(records);
                } catch (Exception e) {
                    LOGGER.config(String.format("Error reading month: %s", e.getMessage()));
                }

                // Post-increment, so the loop breaks on its 2402nd pass, after that month has been
                // appended. This bounds reads when the two dates lie far apart.
                if (failSafeCount++ > failSafeLimit) {
                    EvLog.message("Fail safe limit reached, " + failSafeLimit + " months");
                    break;
                }

                start = start.plusMonths(1);
            }
        }

        // Trims the records from the whole months down to the requested start and end.
        return result.filter(queryStart, queryEnd);
    }


    public static TimeSeries query(String ord, long queryStart, long queryEnd,
            int integrityTolerance, double integrityThreshold)
    {
        ZonedDateTime start = Utils.toUTCTime(queryStart).with(TemporalAdjusters.firstDayOfMonth()).truncatedTo(
                ChronoUnit.DAYS);
        int startMonth = start.getMonthValue();
        int startYear = start.getYear();

        ZonedDateTime end = Utils.toUTCTime(queryEnd).with(TemporalAdjusters.lastDayOfMonth()).truncatedTo(
                ChronoUnit.DAYS);
        int endMonth = end.getMonthValue();
        int endYear = end.getYear();

        // Create initial results from first month
        TimeSeries result = new TimeSeries();

        try {
            result = readMonth(ord, startYear, startMonth, integrityTolerance, integrityThreshold);
            EvLog.trace(String.format("%s[%s]: %s", ord, Index.getHashKey(startYear, startMonth),
                    result));
        } catch (Exception e) {
            LOGGER.config(String.format("Error reading month: %s", e.getMessage()));
        }

        // Add rest of the months if query is for more than a month
        if (startMonth != endMonth || startYear != endYear) {
            end = end.plusDays(1);
            start = start.plusMonths(1);

            int failSafeLimit = 2400;
            int failSafeCount = 0;
            while (start.isBefore(end)) {
                startMonth = start.getMonthValue();
                startYear = start.getYear();

                try {
                    TimeSeries records = readMonth(ord, startYear, startMonth, integrityTolerance,
                            integrityThreshold);
                    EvLog.trace(String.format("%s[%s]: %s", ord, Index.getHashKey(startYear, startMonth),
                            records));
                    result.append(records);
                } catch (Exception e) {
                    LOGGER.config(String.format("Error reading month: %s", e.getMessage()));
                }

                if (failSafeCount++ > failSafeLimit) {
                    EvLog.message("Fail safe limit reached, " + failSafeLimit + " months");
                    break;
                }

                start = start.plusMonths(1);
            }
        }

        return result.filter(queryStart, queryEnd);
    }

    /**
     * Save time series result into the history.
     *
     * @param history History
     * @param result  Result
     * @throws Exception Exception
     */
    public static void save(BIHistory history, TimeSeries result) throws Exception
    {
        // Only months whose content hash differs from the index are rewritten, so saving the same
        // series again writes no month files and only rewrites the index.
        Index index = getIndex(history);
        String encodedHistory = history.getId().encodeToString();

        // Each month present in the new series is removed from this set. The keys left after the
        // loop are months the index holds but the new series lacks. An empty series yields no
        // chunks, so all stored months are then deleted.
        JSONObject evDbExistingMonths = index.getHashesKeys();

        for (TSV2 chunk : chunkTimeSeries(result)) {
            int year = chunk.getYear();
            int month = chunk.getMonth();

            String hash = chunk.hash();
            String monthHash = Index.getHashKey(year, month);
            if (evDbExistingMonths.has(monthHash)) {
                evDbExistingMonths.remove(monthHash);
            }

            // A month is written when it is new to the index or when its hash differs from the
            // stored one.
            if (!index.containsMonth(year, month) ||
                    !hash.equals(index.getHash(year, month))) {
                try {
                    EvLog.LOG.finest(String.format("Writing month %d/%d for history: %s", month, year, encodedHistory));
                    confirmHistoryExists(history);
                    Path monthPath = Paths.get(getMonthPath(history, year, month));
                    Files.write(monthPath, chunk.getBytes());

                    // The hash is updated only after the file is written. If a write fails, the
                    // exception leaves before index.json is written, so disk keeps the old hashes
                    // and the next save compares against them.
                    index.setHash(year, month, hash);
                } catch (IOException e) {
                    throw new Exception(String.format("Failed to store month file: %s/%d for aggregator %s.\n%s", month, year, encodedHistory, e));
                }
            }
        }
        // Guards the case where no keys remain, in which names() can be null.
        JSONArray monthsToDelete = Objects.isNull(evDbExistingMonths.names()) ? new JSONArray() : evDbExistingMonths.names();
        for (int i = 0; i < monthsToDelete.length(); i++) {
            String monthPath = getMonthPath(history, (String)monthsToDelete.get(i));
            try {
                // The file is deleted before the index entry is removed. If the delete fails, the
                // month stays listed and the failure is only logged at fine level.
                Files.delete(Paths.get(monthPath));
                index.removeMonth((String)monthsToDelete.get(i));
                LOGGER.fine(String.format("N4EnergyManager DB : deleting file %s", monthPath));
                } catch (IOException e) {
                    LOGGER.fine(String.format("N4EnergyManager DB : Cannot delete file %s", monthPath));
                }
        }
        try {
            // The index is written last, after all month writes and deletes.
            writeIndex(index);
        } catch (IOException e) {
            throw new Exception(String.format("Failed to store index file for aggregator %s.\n%s", encodedHistory, e));
        }
    }

    /**
     * Same hash-compare-and-write flow as the history overload, but months missing from the new
     * series are left on disk and in the index.
     */
    public static void save(String ord, TimeSeries result) throws Exception
    {
        Index index = getIndex(ord);

        JSONObject evDbExistingMonths = index.getHashesKeys();
        for (TSV2 chunk : chunkTimeSeries(result)) {
            int year = chunk.getYear();
            int month = chunk.getMonth();

            String hash = chunk.hash();
            String monthHash = Index.getHashKey(year, month);
            if (evDbExistingMonths.has(monthHash)) {
                evDbExistingMonths.remove(monthHash);
            }

            // A month is written when it is new or its hash has changed. A write failure throws
            // before the index is written.
            if (!index.containsMonth(year, month) ||
                    !hash.equals(index.getHash(year, month))) {
                try {
                    LOGGER.finest(String.format("Writing month %d/%d for tariff", month, year));
                    confirmHistoryExists(ord);
                    Path monthPath = Paths.get(getMonthPath(ord, year, month));
                    Files.write(monthPath, chunk.getBytes());

                    index.setHash(year, month, hash);
                } catch (IOException e) {
                    throw new Exception(String.format("Failed to store month file: %s/%d for aggregator %s.\n%s", month, year, ord, e));
                }
            }
        }
        try {
            writeIndex(ord, index);
        } catch (IOException e) {
            throw new Exception(String.format("Failed to store index file for aggregator %s.\n%s", ord, e));
        }
    }

    /**
     * Separate the time series result into months.
     *
     * @param timeSeries Time series result
     * @return Array of time series per month
     */
    private static TSV2[] chunkTimeSeries(TimeSeries timeSeries)
    {
        ArrayList<TSV2> chunks = new ArrayList<>();

        int resultSize = timeSeries.size();
        // An empty series gives zero chunks rather than one empty month.
        if (resultSize == 0) {
            return new TSV2[0];
        }

        long startTimestamp = timeSeries.getTimestamp(0);
        ZonedDateTime startDate = Utils.toUTCTime(startTimestamp);

        int startMonth = startDate.getMonthValue();
        int startYear = startDate.getYear();

        // Expects timestamps in ascending order. A new chunk starts whenever the UTC year or month
        // changes, so a series that went back to an earlier month would produce a second chunk for
        // that month.
        TSV2 chunk = TSV2.make(startYear, startMonth);
        chunk.append(startTimestamp, timeSeries.getValue(0));

        for (int i = 1; i < resultSize; i++) {
            long timestamp = timeSeries.getTimestamp(i);

            ZonedDateTime date = Utils.toUTCTime(timestamp);
            int currentMonth = date.getMonthValue();
            int currentYear = date.getYear();

            // Boundaries are in UTC, not the history's zone. For example, 31 Jan 23:00 UTC and 1
            // Feb 00:00 UTC fall into chunks for January and February.
            if (startMonth != currentMonth || startYear != currentYear) {
                chunk.close();
                chunks.add(chunk);
                startMonth = currentMonth;
                startYear = currentYear;
                chunk = TSV2.make(currentYear, currentMonth);
            }

            chunk.append(timestamp, timeSeries.getValue(i));
        }

        chunk.close();
        chunks.add(chunk);

        int size = chunks.size();
        LOGGER.finest("Result chunked into " + size + " months");
        return chunks.toArray(new TSV2[size]);
    }

    public static TimeSeries getTariffData(String ord, long queryStart, long queryEnd, Interval interval)
    {
        // Converts the interval from seconds to milliseconds; for example, a 900 s interval
        // becomes 900000 ms. The query uses tolerance 0 and threshold 100.0.
        long intervalinMS = interval.toSeconds() * 1000L;
        TimeSeries timeSeries = query(ord, queryStart, queryEnd,0, 100.0);

        // The rollup spans the first to the last stored timestamp returned, not the requested
        // queryStart and queryEnd.
        long start = timeSeries.getStartTime();
        long end   = timeSeries.getLastTime();

        return timeSeries.rollup(start, end, intervalinMS);
    }
}
