/*
 * Builds and holds a JSON document that describes stored data: a format version, an id, a type
 * tag, an optional time zone, and a "hash" object that maps year-month keys such as "202403" to
 * hash strings. Two constructors start a fresh document from an ord string or from a history. The
 * other two rebuild one from saved JSON and throw on a version mismatch, and in the history form
 * also on an id mismatch. The hash object is put into the document once and then changed in place,
 * so setHash and removeMonth changes appear in toString and getBytes output. getPreviousMonth
 * walks the sorted keys to find the recorded month before a given one.
 */
package com.telritec.n4energymanager.core.data;

import com.telritec.n4energymanager.util.Utils;
import com.tridium.json.JSONObject;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryException;

public class Index {
    /**
     * Serialised form returned by toString and getBytes; its top-level keys come from Keys, plus
     * any added through put.
     */
    private final JSONObject index = new JSONObject();
    /**
     * Set only by the history-based constructors; stays null for ord-based ones.
     */
    private BIHistory history;
    /**
     * Year-month key to hash string; the loading constructors replace it with the object parsed
     * from the file.
     */
    private JSONObject hashes = new JSONObject();
    /**
     * Null for ord-based instances, which never write a time zone key.
     */
    private ZoneId tzId;
    private String ord;

    /**
     * Loading constructors reject any file whose "ver" value differs from this.
     */
    public static final int VERSION_NUMBER = 8091;

    public static final class Keys {
        public static final String ID = "id";
        public static final String VERSION = "ver";
        public static final String TIMEZONE = "tz";
        public static final String TYPE = "type";
        public static final String HASHES = "hash";

    }

    public Index(String ord, IndexDataType indexDataType) {
        this.ord = ord;
        index.put(Keys.VERSION, VERSION_NUMBER);
        index.put(Keys.HASHES, hashes);
        index.put(Keys.ID, ord);
        // A fresh index stores the enum constant, while a loaded one stores the type as the string
        // read from the file.
        index.put(Keys.TYPE, indexDataType);
    }

    public Index(BIHistory history, IndexDataType indexDataType, ZoneId tzId) {
        this.history = history;
        this.tzId = tzId;
        index.put(Keys.VERSION, VERSION_NUMBER);
        index.put(Keys.HASHES, hashes);
        index.put(Keys.ID, history.getId().encodeToString());
        index.put(Keys.TIMEZONE, tzId);
        index.put(Keys.TYPE, indexDataType);
    }

    /**
     * Each getString, getInt and getJSONObject call throws if its key is missing, so a saved file
     * must carry id, ver, hash and type.
     */
    public Index(String ord, JSONObject indexFile) throws HistoryException {
        String jsonID = indexFile.getString(Keys.ID);
        index.put(Keys.ID, jsonID);
        int version = indexFile.getInt(Keys.VERSION);
        if (version != VERSION_NUMBER) {
            throw new HistoryException(
                    String.format("Incompatible index file VERSION: %d. Expected VERSION %d",
                            version, VERSION_NUMBER));
        } else {
            index.put(Keys.VERSION, version);
        }
        hashes = indexFile.getJSONObject(Keys.HASHES);
        index.put(Keys.HASHES, hashes);
        index.put(Keys.TYPE, indexFile.getString(Keys.TYPE));
    }

    /**
     * The id is checked before the time zone and version; ZoneId.of throws for zone text it cannot
     * resolve, and history is assigned only after the version check passes.
     */
    public Index(BIHistory history, JSONObject indexFile) throws HistoryException {
        String jsonID = indexFile.getString(Keys.ID);
        BHistoryId historyId = history.getId();
        String serialisedID = historyId.encodeToString();
        if (!jsonID.equals(serialisedID)) {
            throw new HistoryException(
                    String.format("History ID does not match: %s. Expected VERSION %s", jsonID,
                            serialisedID));
        } else {
            index.put(Keys.ID, jsonID);
        }
        String tzId = indexFile.getString(Keys.TIMEZONE);
        this.tzId = ZoneId.of(tzId);
        int version = indexFile.getInt(Keys.VERSION);
        if (version != VERSION_NUMBER) {
            throw new HistoryException(
                    String.format("Incompatible index file VERSION: %d. Expected VERSION %d",
                            version, VERSION_NUMBER));
        } else {
            this.history = history;
            index.put(Keys.VERSION, version);
        }
        hashes = indexFile.getJSONObject(Keys.HASHES);
        index.put(Keys.HASHES, hashes);
        // The local tzId string shadows the field here, so the original zone text is written back,
        // not the ZoneId.
        index.put(Keys.TIMEZONE, tzId);
        index.put(Keys.TYPE, indexFile.getString(Keys.TYPE));
    }

    /**
     * Replaces any hash already stored under the same key.
     */
    public void setHash(String key, String hash) {
        hashes.put(key, hash);
    }

    public void setHash(int year, int month, String hash) {
        setHash(getHashKey(year, month), hash);
    }

    /**
     * Returns null when the month has no entry, and also when the lookup fails in any other way,
     * because every exception is swallowed.
     */
    public String getHash(int year, int month) {
        try {
            return hashes.getString(getHashKey(year, month));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes to the top level of the document, so a key equal to one of Keys replaces that entry.
     */
    public void put(String key, String hash) {
        index.put(key, hash);
    }

    /**
     * Pads the month to two digits: (2024, 3) gives "202403" and (2024, 11) gives "202411". The
     * year is not padded, and getPreviousMonth assumes four year digits.
     */
    public static String getHashKey(int year, int month) {
        return year + (month < 10 ? "0" : "") + month;
    }

    public boolean containsMonth(int year, int month) {
        return containsMonth(getHashKey(year, month));
    }

    private boolean containsMonth(String key) {
        return hashes.has(key);
    }

    public BIHistory getHistory() {
        return history;
    }

    public ZoneId getTimeZoneId() {
        return tzId;
    }

    @Override
    public String toString() {
        return index.toString();
    }

    public byte[] getBytes() {
        return toString().getBytes();
    }

    /**
     * Six-digit keys sort as text in date order. With keys 202311, 202401 and 202403, a March 2024
     * query finds index 2, so prev is 1 and the result is January 2024. If the query month is the
     * earliest key or is absent (indexOf gives -1, so prev is -2), the query month itself is used.
     */
    public ZonedDateTime getPreviousMonth(ZonedDateTime queryMonth) {
        int month = queryMonth.getMonthValue();
        int year = queryMonth.getYear();
        List<String> list = new ArrayList<>();
        hashes.keys().forEachRemaining(key -> list.add(key.toString()));
        Collections.sort(list);
        int prev = list.indexOf(getHashKey(year, month)) - 1;
        if (prev >= 0) {
            int hashYear = Integer.parseInt(list.get(prev).substring(0, 4));
            int hashMonth = Integer.parseInt(list.get(prev).substring(4));
            return Utils.utcMonth(hashYear, hashMonth).truncatedTo(ChronoUnit.DAYS);
        } else {
            return Utils.utcMonth(year, month).truncatedTo(ChronoUnit.DAYS);
        }
    }

    /**
     * Round-trips through text, so the caller gets an independent copy that cannot change this
     * index.
     */
    public JSONObject getHashesKeys() {
        return new JSONObject(hashes.toString());
    }

    /**
     * Expects a key in getHashKey form, such as "202403".
     */
    public void removeMonth(String monthHash) {
        hashes.remove(monthHash);
    }
}
