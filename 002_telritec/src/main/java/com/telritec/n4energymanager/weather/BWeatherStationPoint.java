/*
 * Keeps a numeric trend history of weather readings for the location of its parent weather station
 * and refreshes it through a scheduled sync action. The sync action is passed to the energy
 * manager's aggregator worker pool instead of running on the caller's thread. doSync checks the
 * weather licence and reads its location limit, then syncReadings creates or renames the history,
 * makes sure a child averaging meter aggregator reads from it, fetches readings from the last
 * stored time up to now, appends them and copies the last record into lastValue and lastTime.
 * Polls are chained through one Clock ticket, and a per-instance sync counter and location-change
 * flag decide when the licence is sent again.
 */
package com.telritec.n4energymanager.weather;

import com.telritec.n4energymanager.license.BFeatureName;
import com.telritec.n4energymanager.license.BLicenseManager;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.license.ProductName;
import com.telritec.n4energymanager.meteraggregator.BMeter;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.meteraggregator.BMeterType;
import com.telritec.n4energymanager.meteraggregator.enums.BAggregatorModeEnum;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.EvLog;
import com.tridium.nre.util.tuple.Pair;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.baja.history.BCapacity;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.util.BFormat;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "pointType",
                type = "BWeatherPointType",
                defaultValue = "BWeatherPointType.temperature",
                flags = Flags.READONLY
        ),
        @NiagaraProperty(
                name = "history",
                type = "BOrd",
                defaultValue = "BOrd.DEFAULT",
                flags = Flags.READONLY
        ),
        @NiagaraProperty(
                name = "lastValue",
                type = "BValue",
                defaultValue = "BDouble.DEFAULT",
                flags = Flags.READONLY
        ),
        @NiagaraProperty(
                name = "lastTime",
                type = "BAbsTime",
                defaultValue = "BAbsTime.NULL",
                flags = Flags.READONLY
        )
})
@NiagaraAction(name = "sync", flags = Flags.ASYNC)
public class BWeatherStationPoint extends BComponent {
    // These slot constants must match the annotations above; all four properties are read-only, so
    // only this code sets them, and lastValue holds a BDouble once a sync has stored a record.
    public static final Property pointType = newProperty(Flags.READONLY, BWeatherPointType.temperature, null);
    public static final Property history = newProperty(Flags.READONLY, BOrd.DEFAULT, null);
    public static final Property lastValue = newProperty(Flags.READONLY, BDouble.DEFAULT, null);
    public static final Property lastTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
    // The ASYNC flag marks sync for asynchronous handling; post below sends it to the worker pool.
    public static final Action sync = newAction(Flags.ASYNC, null);

    public BWeatherPointType getPointType() {
        return (BWeatherPointType) get(pointType);
    }

    public void setPointType(BWeatherPointType v) {
        set(pointType, v, null);
    }

    public BOrd getHistory() {
        return (BOrd) get(history);
    }

    public void setHistory(BOrd v) {
        set(history, v, null);
    }

    public BValue getLastValue() {
        return get(lastValue);
    }

    public void setLastValue(BValue v) {
        set(lastValue, v, null);
    }

    public BAbsTime getLastTime() {
        return (BAbsTime) get(lastTime);
    }

    public void setLastTime(BAbsTime v) {
        set(lastTime, v, null);
    }

    public void sync() {
        invoke(sync, null, null);
    }

    //region Type
    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BWeatherStationPoint.class);
    //endregion Type

    private static final String aggSlotName = "aggregator";

    //region Component Lifecycle

    @Override
    public boolean isParentLegal(BComponent parent) {
        // Only a BWeatherStation may be the parent, which the unchecked cast in getWeatherStation
        // relies on.
        return parent instanceof BWeatherStation;
    }

    private BWeatherStation getWeatherStation() {
        return (BWeatherStation) getParent();
    }

    // Only a licensed point that has synced before (lastTime not null) gets a first poll five
    // minutes out; a point that has never synced is not scheduled here.
    public void stationStarted() {
        if (isWeatherLicensed() && !getLastTime().isNull()) {
            setupPoll(BRelTime.makeMinutes(5));
        }
    }

    @Override
    public void changed(Property property, Context context) {
        // Edits made while the station is not running, such as during load, are ignored.
        if (Objects.isNull(Sys.getStation()) || !Sys.getStation().isRunning()) return;

        // Keeps the first meter's ord equal to the history ord, so the aggregator reads from the
        // history that syncReadings last set.
        if (property.equals(history) &&
                getAggregator() != null &&
                getAggregator().getMeters().length != 0) {
            getAggregator().getMeters()[0].setOrd(getHistory());
        }
    }

    //endregion

    //region Scheduler and Operations

    /**
     * Schedules the next job in 58-62 min
     */
    protected void setupPoll() {
        //  Add a little random noise to the interval
        BRelTime interval = BRelTime.makeMinutes(58 + random.nextInt(5));
        // nextInt(5) returns 0 to 4, so the interval is 58 to 62 minutes.
        setupPoll(interval);
    }

    protected void setupPoll(BRelTime interval) {

        // Cancelling the old ticket leaves at most one pending sync, so repeated calls replace the
        // schedule instead of stacking polls.
        if (ticket != null) ticket.cancel();
        ticket = Clock.schedule(this, interval, sync, null);
    }

    /**
     * Tests if the weather is licensed.
     *
     * @return true if Weather is licensed
     */
    private boolean isWeatherLicensed() {
        // Calls get() on the energy manager lookup with no presence check.
        BLicenseManager lm = ((BN4EnergyManager) BN4EnergyManager.get().get()).getLicenseManager();
        return lm.canUse(BFeatureName.weather);
    }


    private BIHistory upsertWeatherPointHistory() {
        // The id is built from the rounded coordinates, so stations whose coordinates match to
        // three decimals share one history.
        BHistoryId id = BHistoryId.make(ProductName.getCamelCase(),
                hisNameFromLatLon(getPointType().getTag(),
                        getWeatherStation().getLatitude(),
                        getWeatherStation().getLongitude()));

        try(HistoryDatabaseConnection conn = EV.getDB().getDbConnection(new BasicContext())) {
            BIHistory history = conn.getHistory(id);
            // Rebuilt on each call, so renaming the station changes the history's display name at
            // the next sync.
            BFormat historyDisplayName = BFormat.make(getWeatherStationName() + " " + getPointType().getTag());

            if (history == null) {
                // Units come from the service's default temperature unit and are set only when the
                // history is created.
                BHistoryConfig cfg = new BHistoryConfig(id, BNumericTrendRecord.TYPE.getTypeSpec());
                cfg.add("historyDisplayName", historyDisplayName);
                cfg.setCapacity(BCapacity.makeUnlimited());
                cfg.setTimeZone(BTimeZone.getLocal());
                cfg.add("valueFacets", BFacets.make("units", getTemperatureUnit()));
                conn.createHistory(cfg);

            } else {
                //  There is an extra check to see if we need to update history config.
                BHistoryConfig cfg = history.getConfig();

                // For an existing history only the display name is compared and updated; units,
                // capacity and time zone stay as created.
                if (!cfg.get("historyDisplayName").equals(historyDisplayName)) {
                    cfg.set("historyDisplayName", historyDisplayName);
                    conn.reconfigureHistory(cfg);
                }
            }

            // Reads the history again after a create or reconfigure so the caller gets the stored
            // version.
            return conn.getHistory(id);
        }
    }

    /**
     * Builds the history name from the location, using only 3 digits after the decimal point.
     *
     * @param type      Weather Point Type: temperature
     * @param latitude  Weather station latitude
     * @param longitude Weather station longitude
     * @return history name
     */
    private static String hisNameFromLatLon(String type, double latitude, double longitude) {

        // Keeps at most three fraction digits and drops trailing zeros; for example latitude
        // 45.12345 and longitude -73.5 give "LA45_123LO-73_5PTtemperature".
        DecimalFormat fmt = new DecimalFormat("#.###");
        //  Dots are converted to _
        //  Format: LAlat1LOlan1PTtemperature
        return "LA" + fmt.format(latitude).replace(".", "_") +
                "LO" + fmt.format(longitude).replace(".", "_") +
                "PT" + type;
    }

    // Holds the point-type tags whose "PT" suffix hisNameToLatLon strips.
    public static final Set<String> POINT_TYPES = new HashSet<>(Collections.singletonList(BWeatherPointType.temperature.getTag()));

    /**
     * @param name LAlat1LOlan1PTtemperature
     * @return Pair of lat, lon
     */
    private static Pair<Double, Double> hisNameToLatLon(String name) {
        for (String type : POINT_TYPES) {  // currently only 1 iteration is possible
            name = name.replace("PT" + type, "");
        }

        // The lookahead split keeps "LO" on the second part; "LA45_123LO-73_5" becomes
        // ["LA45_123", "LO-73_5"], then 45.123 and -73.5, and any other number of parts throws.
        List<Double> latLon = Arrays.stream(name.split("(?=LO)"))
                .map(s -> s.replace("LA", ""))
                .map(s -> s.replace("LO", ""))
                .map(s -> s.replace("_", "."))
                .map(Double::parseDouble)
                .collect(Collectors.toList());

        if (latLon.size() != 2) {
            throw new IllegalArgumentException("Invalid history name. Unable to parse lat,lon info: " + name);
        }

        return new Pair<>(latLon.get(0), latLon.get(1));
    }

    /**
     * Posts sync to the aggregator worker pool
     */
    public IFuture post(Action action, BValue argument, Context cx) {
        // Only sync is diverted; it returns null with no future, and if the energy manager lookup
        // is empty the invocation is dropped without running.
        if (action.equals(sync)) {

            final Invocation inv = new Invocation(this, action, argument, cx);
            BN4EnergyManager.get().ifPresent(n4em -> {
                n4em.getAggregatorWorkerPool().post(inv);
            });
            return null;  //  Don't call the .doAction
        }
        return super.post(action, argument, cx);
    }

    public void doSync() {
        // Stays 0 if the licence feature has no "limit" entry.
        int weatherLocationslimit = 0;
        BWeatherStation weatherStation = getWeatherStation();
        BN4EMWeatherService weatherService = weatherStation.getWeatherService();

        //  fixme: check that the location param is a valid lat-lon pair
        try {
            // The licence is checked on every sync; an unlicensed point returns before
            // syncReadings, so no next poll is scheduled.
            BLicenseManager lm = ((BN4EnergyManager) BN4EnergyManager.get().get()).getLicenseManager();
            if (!lm.canUse(BFeatureName.weather)) {
                EV.WEATHER.fine("Sync is not allowed since weather service is not licensed.");
                return;
            }

            weatherLocationslimit = lm.getFeature(BFeatureName.weather).geti("limit", 0);

        } catch (Exception e) {
            // Any failure here, including an empty energy manager lookup, logs and returns without
            // scheduling another poll.
            EV.logException(e);
            return;
        }
        syncReadings(weatherLocationslimit);
    }

    /**
     * The sync a licensed station runs: fetches the readings after the last one into the point's history.
     */
    void syncReadings(int weatherLocationslimit) {
        BWeatherStation weatherStation = getWeatherStation();
        BN4EMWeatherService weatherService = weatherStation.getWeatherService();
        EV.WEATHER.fine("Syncing weather station point: " + weatherStation.getDisplayName(new BasicContext()) + " " + getPointType().getTag());

        // The history ord is set before upsertAggregator, so a newly created meter points at it;
        // setHistory also fires changed, which updates an existing aggregator's meter.
        BIHistory his = upsertWeatherPointHistory();
        setHistory(BOrd.make("history:" + his.getConfig().getId()));
        upsertAggregator();
        try (HistorySpaceConnection conn = EV.getDbConnection()) {
            //  todo: what if missing data for weeks? How do we truncate request from api?
            BAbsTime lastTimestamp = conn.getLastTimestamp(his);
            // The fetch starts at the last stored record, or at WEATHER_HIS_START when the history
            // is empty or older than that start.
            if (lastTimestamp.isNull() || lastTimestamp.isBefore(BN4EMWeatherService.WEATHER_HIS_START)) {
                lastTimestamp = BN4EMWeatherService.WEATHER_HIS_START;
            }

            Result<Object> result = N4EmWeatherApi.fetchTemp(weatherLocationslimit,
                    Double.toString(weatherStation.getLatitude()),
                    Double.toString(weatherStation.getLongitude()),
                    lastTimestamp,
                    BAbsTime.now());

            // On a failed fetch the message is stored on the service and the method returns; the
            // finally block still schedules the next poll.
            if (result.isFailure()) {
                EV.WEATHER.severe("Failed to fetch weather data: " + result.asFailure().getMsg());
                if (result.asFailure().getErr() != null) {
                    EV.logException(result.asFailure().getErr());
                }
                weatherService.setLicenceMessage(result.asFailure().getMsg());
                return;
            }

            // When the licence is exceeded, the station is marked unlicensed and the service shows
            // the message and URL; polling still continues through finally.
            if (result.getValue() instanceof N4EmWeatherApi.LicenceExceeded) {
                N4EmWeatherApi.LicenceExceeded value = (N4EmWeatherApi.LicenceExceeded) result.getValue();
                weatherService.notifyLicenceExpiration(value.message, value.url);
                weatherStation.setLicensed(false);
                return;
            }

            weatherService.setLicenceMessage("Weather station " + getWeatherStationName() + " is synchronized");
            getWeatherStation().setLicensed(true);

            //  Only send the licence on the first sync or if the location or provider was changed.
            if (syncCount == 0 || isWeatherLocationChanged) {
                weatherService.syncLicence();
                isWeatherLocationChanged = false;
            }
            syncCount++;

            // The unchecked cast expects a list of timestamp and Double pairs; any other content
            // fails with a ClassCastException that the catch below logs.
            List<Pair<BAbsTime, Object>> data = (List<Pair<BAbsTime, Object>>) result.asSuccess().getValue();
            // Sorting by timestamp makes the appends run in time order.
            data.sort(Comparator.comparing(Pair::getFirst));

            // Re-read because lastTimestamp may have been replaced by WEATHER_HIS_START; readings
            // strictly earlier than the stored last record are skipped, and one at exactly that
            // time is still appended.
            lastTimestamp = conn.getLastTimestamp(his);

            for (Pair<BAbsTime, Object> pair : data) {
                if (pair.getFirst().isBefore(lastTimestamp)) {
                    continue;
                }

                BAbsTime ts = pair.getFirst();
                double value = (Double) pair.getSecond();
                BNumericTrendRecord rec = new BNumericTrendRecord();
                rec.set(ts, value, BStatus.ok);
                conn.append(his, rec);
            }

            // Taken from the stored history, not the fetched data, so lastTime and lastValue are
            // refreshed even when nothing new was appended.
            BHistoryRecord lastRecord = conn.getLastRecord(his);
            if (!lastRecord.isNull()) {
                setLastTime(lastRecord.getTimestamp());
                setLastValue(BDouble.make(((BNumericTrendRecord)lastRecord).getValue()));
            }

        } catch (Exception e) {
            // Exceptions are logged and not rethrown; the finally block schedules the next poll in
            // 58 to 62 minutes.
            EvLog.error(e.getMessage(), e);
        } finally {
            setupPoll();
        }
    }

    protected BMeterAggregator upsertAggregator() {
        // No slot under the name yet, so a fresh aggregator is created.
        if (Objects.isNull(getProperty(aggSlotName))) {
           return createAgg();
        }
        // A slot under that name holding any other type is removed so createAgg can add under the
        // same name.
        BValue slotValue = get(getProperty(aggSlotName));
        // If the agg doesn't exist or the name is set to a different object, then create a new agg
        if (slotValue instanceof BMeterAggregator)
            return (BMeterAggregator) slotValue;
        else
            remove(aggSlotName);

        return createAgg();
    }

    private BMeterAggregator createAgg() {
        BMeterAggregator agg = new BMeterAggregator();
        // Adds the temperature unit to the aggregator's existing facets.
        agg.setFacets(BFacets.make(agg.getFacets(), BFacets.make("units", getTemperatureUnit())));
        // The aggregator averages its single meter, which is read as instantaneous values, not as
        // a running total.
        agg.setAggregatorMode(BAggregatorModeEnum.average);
        BMeter meter = new BMeter();
        meter.setOrd(getHistory());
        meter.setMeterType(BMeterType.instantaneous);
        agg.addMeter(meter);
        // Added under the fixed slot name that getAggregator and changed look up.
        add(aggSlotName, agg);
        return agg;

    }

    public BMeterAggregator getAggregator() {
        if(getProperty(aggSlotName) == null) {
            return null;
        }

        // Casts without a check; a slot of another type throws ClassCastException until
        // upsertAggregator replaces it.
        return (BMeterAggregator) get(getProperty(aggSlotName));
    }

    public void notifyWeatherLocationChange(boolean change) {
        // A true value makes the next successful sync send the licence again and then clear the
        // flag.
        isWeatherLocationChanged = change;
    }

    //endregion


    //region Utils
    private BUnit getTemperatureUnit() {
        BN4EMWeatherService svc = getWeatherStation().getWeatherService();
        // Reads the "temperatureUnit" entry of the service's default weather units; it is used
        // both for history facets and aggregator facets.
        return (BUnit) svc.getDefaultWeatherUnits().get("temperatureUnit");
    }

    private String getWeatherStationName() {
        return getWeatherStation().getDisplayName(new BasicContext());
    }

    // Counts syncs that passed the fetch and licence checks; 0 means the licence has not yet been
    // sent by this instance.
    private int syncCount = 0;

    /**
     * Tests if the location or provider of weather station has changed.
     */
    private boolean isWeatherLocationChanged = false;

    // Supplies the random jitter added to each poll interval.
    private static final Random random = new SecureRandom();
    // The pending scheduled sync, which setupPoll cancels and replaces.
    protected Clock.Ticket ticket;
    //endregion
}
