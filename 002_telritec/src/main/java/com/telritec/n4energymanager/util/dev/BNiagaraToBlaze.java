/*
 * Copies numeric trend history data out of the Niagara history database into EvDatabase,
 * optionally checking the stored copy. The niaToBlaze action runs doNiaToBlaze, which queues the
 * migration on a background thread and returns; that thread opens one history space connection and
 * converts either every history in the database or only the one the history ord resolves to,
 * depending on batch. convertHistory reads records between qStart and qEnd into a TimeSeries and
 * saves it; with verifyAfterWrite set it reads the same range back, compares it with the input,
 * and on a mismatch writes both sides to CSV files. Start, end and elapsed time are traced.
 */
package com.telritec.n4energymanager.util.dev;

import com.telritec.energyvision.aggregator.TimeSeries;
import com.telritec.n4energymanager.core.EvDatabase;
import com.telritec.n4energymanager.util.CSVUtils;
import com.telritec.n4energymanager.util.EV;
import com.tridium.history.BNumeric64BitTrendRecord;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.ExecutorUtil;

import org.testng.Assert;

/**
 * Migrates numeric history data from the Niagara history database to the EV database
 */
@NiagaraType
@NiagaraAction(
        name = "niaToBlaze"
)
@NiagaraProperties({
        @NiagaraProperty(
                name = "batch",
                type = "boolean",
                defaultValue = "false"
        ),
        @NiagaraProperty(
                name = "verifyAfterWrite",
                type = "boolean",
                defaultValue = "false"
        ),
        @NiagaraProperty(
                name = "history",
                type = "BOrd",
                defaultValue = "BOrd.DEFAULT"
        ),
        @NiagaraProperty(
                name = "qStart",
                type = "BAbsTime",
                defaultValue = "BAbsTime.DEFAULT"
        ),
        @NiagaraProperty(
                name = "qEnd",
                type = "BAbsTime",
                defaultValue = "BAbsTime.DEFAULT"
        )
})
public class BNiagaraToBlaze extends BComponent {

    //region Property "batch"

    public boolean getBatch() {
        return getBoolean(batch);
    }
    public static final Property batch = newProperty(0, false, null);

    public void setBatch(boolean v) {
        setBoolean(batch, v, null);
    }

    //endregion Property "batch"

    //region Property "verifyAfterWrite"

    public boolean getVerifyAfterWrite() {
        return getBoolean(verifyAfterWrite);
    }
    public static final Property verifyAfterWrite = newProperty(0, false, null);

    public void setVerifyAfterWrite(boolean v) {
        setBoolean(verifyAfterWrite, v, null);
    }

    //endregion Property "verifyAfterWrite"

    //region Property "history"

    public BOrd getHistory() {
        return (BOrd) get(history);
    }
    public static final Property history = newProperty(0, BOrd.DEFAULT, null);

    public void setHistory(BOrd v) {
        set(history, v, null);
    }

    //endregion Property "history"

    //region Property "qStart"

    public BAbsTime getQStart() {
        return (BAbsTime) get(qStart);
    }
    public static final Property qStart = newProperty(0, BAbsTime.DEFAULT, null);

    public void setQStart(BAbsTime v) {
        set(qStart, v, null);
    }

    //endregion Property "qStart"

    //region Property "qEnd"

    public BAbsTime getQEnd() {
        return (BAbsTime) get(qEnd);
    }
    public static final Property qEnd = newProperty(0, BAbsTime.DEFAULT, null);

    public void setQEnd(BAbsTime v) {
        set(qEnd, v, null);
    }

    //endregion Property "qEnd"

    //region Action "niaToBlaze"

    /**
     * Slot for the {@code niaToBlaze} action.
     *
     * @see #niaToBlaze()
     */
    public static final Action niaToBlaze = newAction(0, null);

    /**
     * Invoke the {@code niaToBlaze} action.
     *
     * @see #niaToBlaze
     */
    public void niaToBlaze() {
        invoke(niaToBlaze, null, null);
    }

    //endregion Action "niaToBlaze"

    //region Type

    @Override
    public Type getType() {
        return TYPE;
    }
    public static final Type TYPE = Sys.loadType(BNiagaraToBlaze.class);

    //endregion Type

    public void doNiaToBlaze() {
        // The action returns as soon as the task is queued; a new executor is made per call, so
        // overlapping invocations migrate in parallel.
        ExecutorService migrator = ExecutorUtil.newSingleThreadBackgroundExecutor("migrator", 30, TimeUnit.SECONDS);
        migrator.execute(() -> {
            EV.DEVTOOLS.trace("Start : " + BAbsTime.now());
            long start = System.currentTimeMillis();
            BHistoryDatabase histDb = ((BHistoryService) Sys.getService(BHistoryService.TYPE)).getDatabase();
            HistorySpaceConnection niagaraConnection = histDb.getConnection(new BasicContext());
            if (this.getBatch()) {
                // Batch mode ignores the history ord and walks every history in the database,
                // whatever its record type; non-numeric ones are filtered inside convertHistory.
                BIHistory[] histories = histDb.getHistories();
                for (int i = 0; i < histories.length; i++) {
                    BIHistory localHistory = histories[i];
                    try {
                        // Per-history failures are traced and the loop moves on, so one bad
                        // history does not stop the rest.
                        convertHistory(localHistory, niagaraConnection);
                    } catch (Exception e) {
                        EV.DEVTOOLS.trace(e.getMessage(), e);
                    }
                }
                EV.DEVTOOLS.trace("histories.length = " + histories.length);
            } else {
                // Single mode resolves the history ord relative to this component and converts
                // only that history.
                BIHistory localHistory = (BIHistory) this.getHistory().get(this);
                convertHistory(localHistory, niagaraConnection);
            }
            long end = System.currentTimeMillis();
            // Elapsed wall-clock milliseconds are wrapped as a BRelTime for the trace; for example
            // end - start = 90000 gives a relative time of 90 seconds.
            BRelTime timeTaken = BRelTime.make(end - start);
            EV.DEVTOOLS.trace("time Taken = " + timeTaken);
            EV.DEVTOOLS.trace("End : " + BAbsTime.now());
        });
    }


    private void convertHistory(BIHistory history, HistorySpaceConnection niagaraConnection) {
        // The encoded history id is kept for log lines and for naming the CSV error files.
        String encodedHistory = history.getId().encodeToString();
        try {
            EV.DEVTOOLS.trace("Processing history = " + encodedHistory + " " + history.getRecordType());
            // Only histories whose resolved record type is one of the two numeric trend record
            // types are migrated; others are traced and skipped.
            BTypeSpec recordType = history.getRecordType();
            // Process only numeric trend
            if (recordType.getResolvedType().equals(BNumeric64BitTrendRecord.TYPE) || recordType.getResolvedType().equals(BNumericTrendRecord.TYPE)) {
                // Timestamps and values are also kept in plain lists in read order so the verify
                // step can compare them element by element with what is read back.
                List<Long> inputTime = new ArrayList<>();
                List<Double> inputValue = new ArrayList<>();
                BAbsTime queryStart = this.getQStart();
                EV.DEVTOOLS.trace("................");
                // The TimeSeries is built with the same 0 and 0.8d arguments that the verifying
                // query passes, so both sides are created alike.
                TimeSeries result = new TimeSeries(0, 0.8d);
                // The window comes from qStart and qEnd as they stand now; qEnd is read again
                // later for the verify query.
                BITable<BHistoryRecord> bHistoryRecordBITable = niagaraConnection.timeQuery(history, queryStart, this.getQEnd());
                TableCursor<BHistoryRecord> cursor = bHistoryRecordBITable.cursor();
                while (cursor.next()) {
                    // Each record is read through BNumericTrendRecord for its timestamp and value;
                    // timestamps are kept as epoch milliseconds.
                    BNumericTrendRecord bHistoryRecord = (BNumericTrendRecord) cursor.get();
                    BAbsTime timestamp = bHistoryRecord.getTimestamp();
                    long ts = timestamp.getMillis();
                    result.add(ts, bHistoryRecord.getValue());
                    inputTime.add(ts);
                    inputValue.add(bHistoryRecord.getValue());
                }
                try {
                    // Save and verify share this try block, so a failed save is traced and
                    // verification is skipped for this history.
                    EvDatabase.save(history, result);
                    if (this.getVerifyAfterWrite()) {
                        // verify data
                        TimeSeries series = EvDatabase.query(history, queryStart.getMillis(), getQEnd().getMillis(), 0, 0.8d);
                        int size = series.size();
                        List<Long> decompressedTime = new ArrayList<>();
                        List<Double> decompressedValue = new ArrayList<>();
                        EV.DEVTOOLS.trace("records = " + size);
                        // The returned series is unpacked by index into parallel lists shaped like
                        // the input lists.
                        for (int i = 0; i < size; i++) {
                            decompressedTime.add(series.getTimestamp(i));
                            decompressedValue.add(series.getValue(i));
                        }
                        try {
                            // List equality checks size and each element with equals, so values
                            // must come back exactly, not merely close; for example 21.5 stored
                            // and 21.499999 returned fails. The value check runs only if the
                            // timestamps already matched.
                            Assert.assertEquals(inputTime, decompressedTime);
                            Assert.assertEquals(inputValue, decompressedValue);
                        } catch (AssertionError error) {
                            EV.DEVTOOLS.trace(error.getMessage(), error);
                            // Two separate currentTimeMillis calls mean the input and output file
                            // names can end in different numbers. The errors folder under the
                            // shared user home must already exist, since FileWriter does not
                            // create parent folders; otherwise the write fails and is traced
                            // below.
                            String csvFileInput = Sys.getNiagaraSharedUserHome().getCanonicalPath() + File.separator + "errors/err_input_" + encodedHistory + System.currentTimeMillis() + ".csv";
                            String csvFileOutput = Sys.getNiagaraSharedUserHome().getCanonicalPath() + File.separator + "errors/err_output_" + encodedHistory + System.currentTimeMillis() + ".csv";
                            try {
                                try (FileWriter writer = new FileWriter(csvFileInput)) {
                                    for (int i = 0; i < inputTime.size(); i++) {
                                        // Each row holds the timestamp in milliseconds and the
                                        // value, both as strings.
                                        CSVUtils.writeLine(writer, Arrays.asList(inputTime.get(i) + "", inputValue.get(i).toString()));
                                    }
                                }
                                // The output file is written even if its row count differs from
                                // the input, so the two files can be compared side by side.
                                try (FileWriter writerOut = new FileWriter(csvFileOutput)) {
                                    for (int i = 0; i < decompressedTime.size(); i++) {
                                        CSVUtils.writeLine(writerOut, Arrays.asList(decompressedTime.get(i) + "", decompressedValue.get(i).toString()));
                                    }
                                }
                            } catch (Exception ioEx) {
                                // I/O failures while dumping the CSV files are only traced; the
                                // history's migration is not retried.
                                EV.DEVTOOLS.trace(ioEx.getMessage(), ioEx);
                            }
                        }
                    }
                } catch (Exception ex) {
                    EV.DEVTOOLS.trace(ex.getMessage(), ex);
                }
            }
        } catch (Exception ex) {
            // The outer catch covers failures before the save block, such as reading the record
            // type or running the time query, so any Exception thrown there is traced instead of
            // escaping.
            EV.DEVTOOLS.trace(ex.getMessage(), ex);
        }
    }
}
