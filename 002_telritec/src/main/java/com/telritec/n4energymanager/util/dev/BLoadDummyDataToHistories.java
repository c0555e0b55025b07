/*
 * Fills every history of a chosen history device with synthetic numeric trend records, so long
 * periods of data can be simulated. The load action runs doLoad, which hands the work to a
 * background thread and returns. That thread resolves the historyDevice ord, lists the device's
 * histories, and appends a record to each one every five minutes, from its last stored timestamp
 * to a year past the current time. Values follow a daily pattern, high during working hours and
 * low otherwise, and a failed append is only traced.
 */
package com.telritec.n4energymanager.util.dev;

import com.telritec.n4energymanager.util.EV;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ExecutorUtil;

/**
 * Loads data to histories to simulate long time data
 */
@NiagaraType
@NiagaraAction(
        name = "load"
)
@NiagaraProperty(
        name = "historyDevice",
        type = "BOrd",
        defaultValue = "BOrd.DEFAULT"
)
public class BLoadDummyDataToHistories extends BComponent {

    //region Property "historyDevice"

    /**
     * Slot for the {@code historyDevice} property.
     *
     * @see #getHistoryDevice
     * @see #setHistoryDevice
     */
    public static final Property historyDevice = newProperty(0, BOrd.DEFAULT, null);

    /**
     * Get the {@code historyDevice} property.
     *
     * @see #historyDevice
     */
    public BOrd getHistoryDevice() {
        return (BOrd) get(historyDevice);
    }

    /**
     * Set the {@code historyDevice} property.
     *
     * @see #historyDevice
     */
    public void setHistoryDevice(BOrd v) {
        set(historyDevice, v, null);
    }

    //endregion Property "historyDevice"

    //region Action "load"

    /**
     * Slot for the {@code load} action.
     *
     * @see #load()
     */
    public static final Action load = newAction(0, null);

    /**
     * Invoke the {@code load} action.
     *
     * @see #load
     */
    public void load() {
        invoke(load, null, null);
    }

    //endregion Action "load"

    //region Type

    @Override
    public Type getType() {
        return TYPE;
    }
    public static final Type TYPE = Sys.loadType(BLoadDummyDataToHistories.class);

    //endregion Type

    public void doLoad() {
        // Action handler for load; it returns as soon as the background task is queued, so the
        // action completes before any records are written.
        this.loadDummyData();
    }

    public void loadDummyData() {
        // A new executor is created on each call, so repeated load actions each get their own
        // thread and can append to the same histories at once.
        ExecutorService executor = ExecutorUtil.newSingleThreadBackgroundExecutor("dummy-data-loader", 30, TimeUnit.SECONDS);
        executor.execute(() -> {
            BHistoryDatabase histDb = ((BHistoryService) Sys.getService(BHistoryService.TYPE)).getDatabase();
            HistorySpaceConnection niagaraConnection = histDb.getConnection(new BasicContext());
            ArrayList<BIHistory> histories = new ArrayList<>();
            // The historyDevice ord is resolved relative to this component and cast to
            // BHistoryDevice; only that device's histories are loaded.
            BHistoryDevice device = (BHistoryDevice) getHistoryDevice().get(this);
            BIHistory[] biHistories = histDb.listHistories(device);
            histories.addAll(Arrays.asList(biHistories));
            Iterator<BIHistory> iterator = histories.iterator();
            while (iterator.hasNext()) {
                BIHistory history = iterator.next();
                // Start from the last recorded timestamp
                BAbsTime lastTimestamp = niagaraConnection.getLastTimestamp(history);
                BAbsTime iterateTime = lastTimestamp;
                EV.DEVTOOLS.trace("Loading data for " + history.getId());
                // The bound is recomputed on each pass from the current time, so it keeps moving
                // forward slightly while the loop runs; from a last timestamp one day old, about
                // 366 days of five-minute steps, roughly 105,000 records, are appended.
                while (iterateTime.isBefore(BAbsTime.now().add(BRelTime.makeDays(365)))) {
                    Random rand = new Random();
                    double value = 0;
                    // Between 9am - 6pm high value
                    if (iterateTime.getHour() > 8 && iterateTime.getHour() < 18) {
                        // Hours 9 through 17 give values in [50, 100): a draw of 0.4 yields (0.4 +
                        // 1) * 50 = 70. Other hours give values in [0, 10).
                        value = (rand.nextDouble() + 1) * 50;
                    } else {
                        // Otherwise low value
                        value = rand.nextDouble() * 10;
                    }
                    // Insert values
                    try {
                        BNumericTrendRecord record = new BNumericTrendRecord();
                        // Each record carries the current step time, the generated value and ok
                        // status.
                        record.set(iterateTime, value, BStatus.ok);
                        niagaraConnection.append(history, record);
                    } catch (Exception ex) {
                        // Failures are only traced, so a bad append skips that one point and the
                        // loop continues.
                        EV.DEVTOOLS.trace(ex.getMessage(), ex);
                    }
                    // Five-minute spacing gives 288 records per simulated day.
                    iterateTime = iterateTime.add(BRelTime.makeMinutes(5));
                }
            }
        });

    }
}
