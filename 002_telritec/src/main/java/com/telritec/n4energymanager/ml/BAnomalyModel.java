/*
 * Trains and runs a linear anomaly model for the meter aggregator that sits two levels above this
 * component in the Niagara station. Training (doTrain, then processModel) takes hourly rollups
 * over the training range, clipped to the data held by the meter and, when temperature dependence
 * is on, by the outdoor temperature aggregator. It builds calcTOW and temperature-bin features,
 * fits them through mlUtils, and stores the model JSON, the training temperature range and an
 * event list as properties. Prediction (doPredict, then processInference) applies that stored
 * model to recent data, builds a band from its prediction interval widened by the percent bounds,
 * and merges the new out-of-band events into the stored list. train and predict are posted to the
 * energy manager's worker pool, and each predict run schedules the next one about an hour later.
 */
package com.telritec.n4energymanager.ml;

import com.telritec.energyvision.aggregator.AggregatorResult;
import com.telritec.energyvision.aggregator.Interval;
import com.telritec.n4energymanager.license.BFeatureName;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.site.BSite;
import com.telritec.n4energymanager.util.EvLog;
import com.telritec.n4energymanager.util.JSONUtils;
import com.telritec.n4energymanager.weather.BWeatherPointType;
import com.telritec.n4energymanager.weather.BWeatherStation;
import com.telritec.n4energymanager.weather.BWeatherStationPoint;
import com.github.lwhite1.tablesaw.api.FloatColumn;
import com.github.lwhite1.tablesaw.api.LongColumn;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.security.SecureRandom;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import javax.baja.naming.BOrd;
import javax.baja.naming.NullOrdException;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Relation;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.UnitDatabase;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Slot declarations for the Niagara type, mirrored below as property and action fields with
 * getters and setters. The status text also works as a check in doTrain. modelResults and
 * anomalyEvents hold JSON text written by training and prediction. minTemp and maxTemp keep the
 * training temperature range, so later feature building bins temperatures the same way.
 */
@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "icon",
                type = "BIcon",
                defaultValue = "LICENSED_ICON",
                flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN
        ),
        @NiagaraProperty(
                name = "enabled",
                type = "boolean",
                defaultValue = "false",
                flags = Flags.SUMMARY | Flags.DEFAULT_ON_CLONE
        ),
        @NiagaraProperty(
                name = "status",
                type = "String",
                defaultValue = "",
                facets = @Facet("BFacets.make(BFacets.FIELD_WIDTH,160)"),
                flags = Flags.READONLY | Flags.SUMMARY | Flags.DEFAULT_ON_CLONE
        ),
        @NiagaraProperty(
                name = "lastTrained",
                type = "BAbsTime",
                defaultValue = "BAbsTime.make(0)",
                flags = Flags.READONLY | Flags.SUMMARY | Flags.DEFAULT_ON_CLONE
        ),
        @NiagaraProperty(
                name = "isOutdoorTempDependent",
                type = "boolean",
                defaultValue = "false",
                flags = Flags.SUMMARY | Flags.DEFAULT_ON_CLONE
        ),
        @NiagaraProperty(
                name = "outdoorTempAggregator",
                type = "BOrd",
                defaultValue = "BOrd.DEFAULT",
                flags = Flags.HIDDEN | Flags.DEFAULT_ON_CLONE
        ),
        @NiagaraProperty(
                name = "trainingTimeRange",
                type = "BDynamicTimeRange",
                defaultValue = "BDynamicTimeRange.LAST_YEAR",
                flags = Flags.SUMMARY | Flags.DEFAULT_ON_CLONE
        ),
        @NiagaraProperty(
                name = "upperBound",
                type = "double",
                defaultValue = "0.0",
                flags = Flags.SUMMARY | Flags.DEFAULT_ON_CLONE,
                facets = {@Facet(name = "BFacets.MIN", value = "0"),
                        @Facet(name = "BFacets.MAX", value = "100"),
                        @Facet(name = "BFacets.UNITS", value = "UnitDatabase.getUnit(\"percent\")")}
        ),
        @NiagaraProperty(
                name = "lowerBound",
                type = "double",
                defaultValue = "0.0",
                flags = Flags.SUMMARY | Flags.DEFAULT_ON_CLONE,
                facets = {@Facet(name = "BFacets.MIN", value = "-100"),
                        @Facet(name = "BFacets.MAX", value = "0"),
                        @Facet(name = "BFacets.UNITS", value = "UnitDatabase.getUnit(\"percent\")")}
        ),
        @NiagaraProperty(
                name = "modelInformation",
                type = "BModelInfo",
                defaultValue = "new BModelInfo()",
                flags = Flags.READONLY | Flags.SUMMARY | Flags.DEFAULT_ON_CLONE
        ),
        @NiagaraProperty(
                name = "isAnomalyEventOngoing",
                type = "boolean",
                defaultValue = "false",
                flags = Flags.READONLY | Flags.SUMMARY | Flags.DEFAULT_ON_CLONE
        ),
        @NiagaraProperty(
                name = "minTemp",
                type = "double",
                defaultValue = "0",
                flags = Flags.READONLY | Flags.HIDDEN | Flags.DEFAULT_ON_CLONE
        ),
        @NiagaraProperty(
                name = "maxTemp",
                type = "double",
                defaultValue = "0",
                flags = Flags.READONLY | Flags.HIDDEN | Flags.DEFAULT_ON_CLONE
        ),
        @NiagaraProperty(
                name = "numBins",
                type = "int",
                defaultValue = "6",
                facets = {@Facet(name = "BFacets.MIN", value = "1"),
                        @Facet(name = "BFacets.MAX", value = "10")},
                flags = Flags.HIDDEN | Flags.DEFAULT_ON_CLONE
        ),
        @NiagaraProperty(
                name = "modelResults",
                type = "String",
                defaultValue = "",
                flags = Flags.READONLY | Flags.HIDDEN | Flags.DEFAULT_ON_CLONE
        ),
        @NiagaraProperty(
                name = "anomalyEvents",
                type = "String",
                defaultValue = "",
                flags = Flags.READONLY | Flags.HIDDEN | Flags.DEFAULT_ON_CLONE
        )
})
@NiagaraActions({
        // train and predict carry ASYNC and are redirected by post to the worker pool. predict
        // takes the start of the window to re-examine; doPredict treats a null time as a request
        // to reprocess all history.
        @NiagaraAction(
                name = "train",
                flags = Flags.ASYNC
        ),
        @NiagaraAction(
                name = "predict",
                parameterType = "BAbsTime",
                defaultValue = "BAbsTime.DEFAULT",
                flags = Flags.ASYNC
        ),
        @NiagaraAction(
                name = "test",
                flags = Flags.HIDDEN | Flags.ASYNC
        )
})
public class BAnomalyModel extends BComponent
{
    //<editor-fold desc="LICENSED_ICON">
    public static final BIcon LICENSED_ICON = BIcon.make("module://n4EnergyManager/com/telritec/n4energymanager/icons/anomalyModel.png");
    //</editor-fold>
 
    //<editor-fold desc="icon">
    public static final Property icon = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, LICENSED_ICON, null);
    public BIcon getIcon() { return (BIcon)get(icon); }
    public void setIcon(BIcon v) { set(icon,v,null); }
    //</editor-fold>

    //<editor-fold desc="enabled">
    public static final Property enabled = newProperty(Flags.SUMMARY | Flags.DEFAULT_ON_CLONE, false, null);
    public boolean getEnabled() { return getBoolean(enabled); }
    public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
    //</editor-fold>

    //<editor-fold desc="status">
    public static final Property status = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.DEFAULT_ON_CLONE, "", BFacets.make("fieldWidth", 160));
    // doTrain compares this text exactly with the message changed writes for a too-short range, so
    // that message wording is part of the logic.
    public String getStatus() { return getString(status); }
    public void setStatus(String v) { setString(status, v, null); }
    //</editor-fold>

    //<editor-fold desc="lastTrained">
    public static final Property lastTrained = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.DEFAULT_ON_CLONE, BAbsTime.make(0L), null);
    // Set by processModel after a successful fit; holds the zero time until then.
    public BAbsTime getLastTrained() { return (BAbsTime)get(lastTrained); }
    public void setLastTrained(BAbsTime v) { set(lastTrained, v, null); }
    //</editor-fold>

    //<editor-fold desc="isOutdoorTempDependent">
    public static final Property isOutdoorTempDependent = newProperty(Flags.SUMMARY | Flags.DEFAULT_ON_CLONE, false, null);
    // Turns temperature features on; every feature-building path also needs a non-null temperature
    // ord before it adds them.
    public boolean getIsOutdoorTempDependent() { return getBoolean(isOutdoorTempDependent); }
    public void setIsOutdoorTempDependent(boolean v) { setBoolean(isOutdoorTempDependent, v, null); }
    //</editor-fold>

    //<editor-fold desc="outdoorTempAggregator">
    public static final Property outdoorTempAggregator = newProperty(Flags.HIDDEN | Flags.DEFAULT_ON_CLONE, BOrd.DEFAULT, null);
    // Explicit temperature aggregator. When it is null, getOutdoorTempAggOrd falls back to the
    // temperature point of the first linked site's weather station.
    public BOrd getOutdoorTempAggregator() { return (BOrd)get(outdoorTempAggregator); }
    public void setOutdoorTempAggregator(BOrd v) { set(outdoorTempAggregator, v, null); }
    //</editor-fold>
  
    //<editor-fold desc="trainingTimeRange">
    public static final Property trainingTimeRange = newProperty(Flags.SUMMARY | Flags.DEFAULT_ON_CLONE, BDynamicTimeRange.LAST_YEAR, null);
    public BDynamicTimeRange getTrainingTimeRange() { return (BDynamicTimeRange) get(trainingTimeRange); }
    public void setTrainingTimeRange(BDynamicTimeRange v) { set(trainingTimeRange, v, null); }
    //</editor-fold>

    //<editor-fold desc="upperBound">
    public static final Property upperBound = newProperty(Flags.SUMMARY | Flags.DEFAULT_ON_CLONE, 0.0,
            BFacets.make(BFacets.make(BFacets.make("min", 0),
                                      BFacets.make("max", 100)),
                                      BFacets.make("units", UnitDatabase.getUnit("percent"))));
    // Percent widening of the band's top edge, 0 to 100. getPredictionIntervals divides it by 100
    // and multiplies it by the full interval width. Changing it triggers a recompute in changed.
    public double getUpperBound() { return getDouble(upperBound); }
    public void setUpperBound(double v) { setDouble(upperBound, v, null); }
    //</editor-fold>

    //<editor-fold desc="lowerBound">
    public static final Property lowerBound = newProperty(Flags.SUMMARY | Flags.DEFAULT_ON_CLONE, 0.0,
            BFacets.make(BFacets.make(BFacets.make("min", -100),
                                      BFacets.make("max", 0)),
                                      BFacets.make("units", UnitDatabase.getUnit("percent"))));
    // Percent shift of the band's bottom edge, -100 to 0, applied the same way as upperBound; a
    // negative value pushes the lower edge further down.
    public double getLowerBound() { return getDouble(lowerBound); }
    public void setLowerBound(double v) { setDouble(lowerBound, v, null); }
    //</editor-fold>

    //<editor-fold desc="modelInformation">
    public static final Property modelInformation = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.DEFAULT_ON_CLONE, new BModelInfo(), null);
    // Snapshot of the training range, the temperature ord the model was trained with (null when
    // not temperature dependent), and RSquared and CVRMSE. runInference and getMLValues read the
    // ord from here, not from the live property.
    public BModelInfo getModelInformation() { return (BModelInfo)get(modelInformation); }
    public void setModelInformation(BModelInfo v) { set(modelInformation, v, null); }
    //</editor-fold>

    //<editor-fold desc="isAnomalyEventOngoing">
    public static final Property isAnomalyEventOngoing = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.DEFAULT_ON_CLONE, false, null);
    // Written by computeAnomalies from whether the last scored sample is still outside the band.
    public boolean getIsAnomalyEventOngoing() { return getBoolean(isAnomalyEventOngoing); }
    public void setIsAnomalyEventOngoing(boolean v) { setBoolean(isAnomalyEventOngoing, v, null); }
    //</editor-fold>

    //<editor-fold desc="minTemp">
    public static final Property minTemp = newProperty(Flags.READONLY | Flags.HIDDEN | Flags.DEFAULT_ON_CLONE, 0.0, null);
    // Minimum temperature seen in the training data. Together with maxTemp it fixes the bin edges
    // passed to createTempFeature during inference and in getMLValues.
    public double getMinTemp() { return getDouble(minTemp); }
    public void setMinTemp(double v) { setDouble(minTemp, v, null); }
    //</editor-fold>

    //<editor-fold desc="maxTemp">
    public static final Property maxTemp = newProperty(Flags.READONLY | Flags.HIDDEN | Flags.DEFAULT_ON_CLONE, 0.0, null);
    public double getMaxTemp() { return getDouble(maxTemp); }
    public void setMaxTemp(double v) { setDouble(maxTemp, v, null); }
    //</editor-fold>

    //<editor-fold desc="numBins">
    public static final Property numBins = newProperty(Flags.HIDDEN | Flags.DEFAULT_ON_CLONE,
            6,
            BFacets.make(BFacets.make(BFacets.make("min", 1), BFacets.make("max", 10))));
    // Number of temperature bins, 1 to 10, read each time temperature features are built, both at
    // training and at inference.
    public int getNumBins() { return getInt(numBins); }
    public void setNumBins(int v) { setInt(numBins, v, null); }
    //</editor-fold>

    //<editor-fold desc="modelResults">
    public static final Property modelResults = newProperty(Flags.READONLY | Flags.HIDDEN | Flags.DEFAULT_ON_CLONE, "", null);
    // JSON text of the fitted model from trainStandardModel, parsed back with modelInfo.fromJSON.
    // An empty value means no model exists, which blocks prediction and bound changes.
    public String getModelResults() { return getString(modelResults); }
    public void setModelResults(String v) { setString(modelResults, v, null); }
    //</editor-fold>

    //<editor-fold desc="anomalyEvents">
    public static final Property anomalyEvents = newProperty(Flags.READONLY | Flags.HIDDEN | Flags.DEFAULT_ON_CLONE, "", null);
    // JSON text of the form {eventsData: [...]} with events in time order; updateAnomalies parses
    // and rewrites it on each prediction.
    public String getAnomalyEvents() { return getString(anomalyEvents); }
    public void setAnomalyEvents(String v) { setString(anomalyEvents, v, null); }
    //</editor-fold>

    //<editor-fold desc="train">
    public static final Action train = newAction(Flags.ASYNC, null);
    // Because the action is ASYNC, invoking it goes through post, which queues it on the worker
    // pool instead of running it inline.
    public void train() { invoke(train, null, null); }
    //</editor-fold>

    //<editor-fold desc="predict">
    public static final Action predict = newAction(Flags.ASYNC, BAbsTime.DEFAULT, null);
    public void predict(BAbsTime parameter) { invoke(predict, parameter, null); }
    //</editor-fold>

    //<editor-fold desc="test">
    public static final Action test = newAction(Flags.HIDDEN | Flags.ASYNC, null);
    public void test() { invoke(test, null, null); }
    //</editor-fold>

    //<editor-fold desc="Type">
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BAnomalyModel.class);
    //</editor-fold>

    //<editor-fold desc="Constants and fields">
    public static final Interval ROLLUP_INTERVAL = new Interval(1L, ChronoUnit.HOURS);
    public static final double ALPHA = 0.05; //Significance level passed to model training
    // Pending recurring predict. schedulePredict replaces it each time, so at most one is queued.
    private Clock.Ticket ticket = null;
    // One-shot predict scheduled ten seconds after the station starts.
    private Clock.Ticket loadLastAtStart = null;
    // Source of jitter for the next predict delay; shared by all instances.
    private static final Random random = new SecureRandom();
    private static final String COMMA_DELIMITER = ",";
    //</editor-fold>

    @Override
    public void changed(Property property, Context context) {
        if(!Objects.isNull(Sys.getStation()) && Sys.getStation().isRunning()) {
            // An edit to enabled without a license is undone at once by removeAccess, which also
            // clears the model.
            if (property.equals(enabled) && !isLicensed()) {
                removeAccess();
            }
            if (property.equals(trainingTimeRange)) {
                BDynamicTimeRange chosenTimeRange = getTrainingTimeRange();
                BAbsTime now = BAbsTime.now();
                long startTime = chosenTimeRange.getStartTime(now, BTimeZone.getLocal()).getMillis();
                long endTime = chosenTimeRange.getEndTime(now, BTimeZone.getLocal()).getMillis();
                long delta = endTime - startTime;
                // Fourteen days is 1,209,600,000 ms, which still fits in an int, so the product
                // does not overflow. A rejected range is replaced by the default, which re-enters
                // changed. The train action gets one flag value on rejection and another on
                // acceptance.
                if (delta < 1000 * 60 * 60 * 24 * 14) {
                    setStatus("Time range must be covering at least 2 weeks period");
                    setTrainingTimeRange(BDynamicTimeRange.DEFAULT);
                    setFlags(train, 20);
                } else {
                    setStatus("Time range is ok");
                    setFlags(train, 16);
                }
            } else if (property.equals(outdoorTempAggregator) || property.equals(isOutdoorTempDependent)) {
                BOrd oatOrd = getOutdoorTempAggregator();
                boolean isOrdNull = oatOrd.isNull();
                boolean isEnabled = getIsOutdoorTempDependent();
                // The weather fallback used by getOutdoorTempAggOrd is checked only when
                // temperature dependence is on and no explicit aggregator is set. Any failed check
                // turns the dependence off again and returns.
                if (isOrdNull && isEnabled) {
                    // Get OAT from Weather Service
                    List<BSite> sites = new ArrayList<>();
                    List<BWeatherStation> weatherStations = new ArrayList<>();
                    BMeterAggregator agg = (BMeterAggregator) getAggOrd().get(Sys.getStation());
                    // Collects every linked site and each site's weather station, where one is
                    // set; the later checks look only at the first station collected.
                    for (Relation relation : agg.relations().getAll(BSite.SITE_REF_ID, 2)) {
                        Entity endpoint = relation.getEndpoint();
                        if (endpoint != null && endpoint instanceof BSite) {
                            BSite bSite = (BSite) endpoint;
                            sites.add(bSite);
                            // get Weather Station
                            BWeatherStation weatherStation = bSite.getWeatherStation().orElse(null);
                            if (Objects.nonNull(weatherStation)) {
                                weatherStations.add(weatherStation);
                            }
                        }
                    }
                    if (sites.isEmpty()) {
                        setStatus("Site is not linked to the aggregator");
                        setIsOutdoorTempDependent(false);
                        return;
                    }
                    if (weatherStations.isEmpty()) {
                        setStatus("Weather station is not set at the site");
                        setIsOutdoorTempDependent(false);
                        return;
                    }
                    BWeatherStationPoint weatherPoint = weatherStations.get(0).getWeatherPoint(BWeatherPointType.temperature).orElse(null);
                    if (Objects.isNull(weatherPoint)) {
                        setStatus("Temperature point is not set at the weather station");
                        setIsOutdoorTempDependent(false);
                        return;
                    }
                    // A remote weather station point needs at least one sync (a last time). A
                    // local station point instead needs a history configured.
                    if (weatherPoint.getLastTime().isNull() && !weatherStations.get(0).getIsLocalWeatherStation()) {
                        setStatus("Temperature point is not synced at the weather station");
                        setIsOutdoorTempDependent(false);
                        return;
                    }
                    if (weatherPoint.getHistory().isNull() && weatherStations.get(0).getIsLocalWeatherStation()) {
                        setStatus("No history configured for local weather station point: " + weatherStations.get(0).getDisplayName(new BasicContext()));
                        setIsOutdoorTempDependent(false);
                        return;
                    }
                    setStatus("Outdoor Temp Aggregator from weather service is chosen");
                } else if (isEnabled) {
                    setStatus("Outdoor Temp Aggregator is chosen");
                } else if (!isOrdNull) {
                    setStatus("Outdoor Temp Aggregator will be ignored, since Outdoor Temp Dependent flag is false");
                }
            } else if (property.equals(upperBound) || property.equals(lowerBound)) {
                // The bounds only reshape the band around an existing model, so without one they
                // are reset to zero. With a model, predict with a null time reprocesses all
                // history under the new bounds.
                if(getModelResults().isEmpty()) {
                    setStatus("Model does not exist. Prediction is cancelled");
                    setUpperBound(0.0);
                    setLowerBound(0.0);
                } else {
                    try {
                        predict(BAbsTime.DEFAULT);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    setStatus("Anomaly events are recomputed with upperBound = " +  getUpperBound()
                            + " and lowerBound = " + getLowerBound());
                }
            }
        }
    }
    
    // Refreshes the meter and temperature aggregators before fitting, so the query sees current
    // data; a null temperature ord is skipped by tryCalculate. The status check relies on changed
    // having written that exact message.
    public void doTrain() throws Exception {
        if(getEnabled()) {
            if(getStatus().equals("Time range must be covering at least 2 weeks period")) {
                setStatus("Cannot train since time range is not valid");
                return;
            }
            tryCalculate(getAggOrd());
            tryCalculate(getOutdoorTempAggOrd());
            runModel();
        } else {
            setStatus("Component is not enabled. Model training is cancelled");
        }
    }

    // Checks run in this order: running, licensed, enabled, model present. Those early returns
    // come before the try, so they schedule no next run and the hourly chain stops. After the
    // checks pass, the finally block schedules the next run even when inference fails.
    public void doPredict(BAbsTime startTime) throws Exception {

        if (!isRunning()) return;
        if (!isLicensed()) {
            removeAccess();
            return;
        }
        if(!getEnabled()) {
            setStatus("Component is not enabled. Prediction is cancelled");
            return;
        }
        if(getModelResults().isEmpty()) {
            setStatus("Model does not exist. Prediction is cancelled");
            return;
        }
        if (startTime.isNull()) {
            // A null start becomes 1 ms after the epoch. getCommonTimeRange then clamps it to the
            // first available sample, so the whole history is rescored.
            startTime = BAbsTime.make(1L);
        }
        try {
            tryCalculate(getAggOrd());
            tryCalculate(getOutdoorTempAggOrd());
            runInference(startTime);
        } catch (Exception e) {
            EvLog.error("Error while predicting ");
            e.printStackTrace();
        } finally {
            schedulePredict();
        }
    }

    // Assumes the meter aggregator is this component's grandparent and builds an absolute station
    // slot-path ord to it. Every query method casts the resolved object to BMeterAggregator.
    private BOrd getAggOrd() {
        BComplex grandparent = getParent().getParent();
        return BOrd.make("station:|" + grandparent.asComponent().getSlotPathOrd().encodeToString());
    }

    // An explicit ord always wins. Otherwise the lookup follows the first linked site, its weather
    // station, that station's temperature point and the point's aggregator. A missing link throws
    // NullPointerException, which is caught, so the configured null ord is returned and
    // temperature features are skipped.
    private BOrd getOutdoorTempAggOrd() {
        BOrd res = getOutdoorTempAggregator();
        if(!res.isNull()) { return res; }

        try {
            BMeterAggregator agg = (BMeterAggregator) getAggOrd().get(Sys.getStation());
            res = agg.relations().getAll(BSite.SITE_REF_ID, 2).stream()
                    .map(Relation::getEndpoint)
                    .filter(Objects::nonNull)
                    .filter(x -> x instanceof BSite)
                    .map(x -> (BSite) x)
                    .findFirst()
                    .orElse(null)
                    .getWeatherStation()
                    .orElse(null)
                    .getWeatherPoint(BWeatherPointType.temperature)
                    .orElse(null)
                    .getAggregator()
                    .getOrdInSpace();
        }
        catch(NullPointerException ignored) {
        }
        return res;
    }

    // Makes the aggregator recompute its values before they are queried. A null ord raises
    // NullOrdException, which is ignored, so an absent temperature aggregator is simply skipped.
    private void tryCalculate(BOrd aggOrd, BStation base) {
        try {
            ((BMeterAggregator) aggOrd.get(base)).doCalculate();
        } catch (NullOrdException ignored) {

        }
    }
    private void tryCalculate(BOrd aggOrd) { tryCalculate(aggOrd, Sys.getStation()); }

    protected void schedulePredict() {
        // Randomize the next run between 58 and 62 minutes
        BRelTime interval = BRelTime.makeMinutes(58 + random.nextInt(5));
        // Nothing is scheduled while the component is disabled, so disabling it ends the hourly
        // chain after the current run.
        if(getEnabled()) { schedulePredict(interval); }
    }

    private void schedulePredict(BRelTime timeout) {
        if(ticket != null)
        {
            // Cancelling the old ticket first keeps runs from piling up when predict is triggered
            // both by the clock and by hand.
            ticket.cancel();
        }
        // The argument is fixed when the run is scheduled, two hours back. When the run fires
        // about an hour later, it re-examines roughly the last three hours.
        ticket = Clock.schedule(this, timeout, predict, BAbsTime.now().subtract(BRelTime.makeHours(2)));
    }

    // Fits the model against the training range evaluated at the current time. Errors are logged,
    // not thrown, so status may be left at its last message, such as "Model is training".
    public void runModel(){
        try
        {
            BStation station = Sys.getStation();
            BAbsTime currentTime = BAbsTime.now();
            processModel(getAggOrd(), getOutdoorTempAggOrd(), currentTime, station);
        }
        catch (Exception e)
        {
            EvLog.error("Failed to run model:", e);
        }
    }

    public void runInference(BAbsTime startTime){
        try
        {
            BStation station = Sys.getStation();
            BAbsTime endTime = BAbsTime.now();
            // Floors the end to the start of the current hour, so 14:37:12 becomes 14:00:00;
            // samples after that hour start are left out of this run.
            endTime = BAbsTime.make(endTime.getYear(), endTime.getMonth(), endTime.getDay(), endTime.getHour(), 0, 0, 0);
            // Takes the temperature ord stored with the model, not the live property, so inference
            // builds the same kind of features the model was trained on.
            processInference(getAggOrd(), getModelInformation().getOutdoorTempAggregator(), startTime, endTime, station);
        }
        catch (Exception e)
        {
            EvLog.error("Failed to run model:", e);
        }
    }


    // Builds chart data for any window: the measured hourly series with the band, plus the event
    // list, without writing any property. It returns {err: true, errString} when the window starts
    // after the meter's last sample or no model exists. Otherwise it returns {err: false, data:
    // {name, ord, units, predictedData, events}}.
    public JSONObject getMLValues(long startTimeMillis, long endTimeMillis) throws Exception {
        // The cast applies to the interval amount before the multiplication, so one hour gives 60.
        int intervalMinutes = (int)ROLLUP_INTERVAL.getIntervalAmount()*60;
        BOrd aggOrd = getAggOrd();
        BOrd oatOrd = getModelInformation().getOutdoorTempAggregator();
        BStation station = Sys.getStation();
        JSONObject resp = new JSONObject();

        BMeterAggregator agg = (BMeterAggregator) aggOrd.get(station);

        BAbsTime[] commonTimeRange = getCommonTimeRange(aggOrd, oatOrd, BAbsTime.make(startTimeMillis), BAbsTime.make(endTimeMillis), station);
        if(commonTimeRange == null)
        {
            return resp.put("err", true).put("errString", "No data is available");
        }
        AggregatorResult aggResult = getResult(agg, commonTimeRange);
        FloatColumn y = aggResult.getValues();
        LongColumn timestamp = aggResult.getTimestamps();
        ArrayList<FloatColumn>  X = mlUtils.calcTOW(timestamp, intervalMinutes);
        // Temperature features use the stored training min and max, so the bin edges line up with
        // the model's weights.
        if(!oatOrd.isNull() && getIsOutdoorTempDependent()) {
            BMeterAggregator oat = (BMeterAggregator) oatOrd.get(station);
            AggregatorResult oatResult = getResult(oat, commonTimeRange);
            FloatColumn tempColumn = oatResult.getValues();
            X.addAll(mlUtils.createTempFeature(tempColumn, getNumBins(), (float)getMinTemp(), (float)getMaxTemp()));
        }
        JSONArray predictedData = computePredictedData(X, y.toDoubleArray(), timestamp.data().toLongArray());
        if(predictedData.length() == 0) {
            return resp.put("err", true).put("errString", "Model is not present");
        }
        // Events are scored over the same clipped window as predictedData, but without writing the
        // ongoing flag.
        JSONArray events = computeAnomalies(X, y.toDoubleArray(), timestamp.data().toLongArray());

        JSONObject result = new JSONObject()
                .put("name", agg.getDisplayName(null))
                .put("ord",getAggOrd().encodeToString())
                .put("units", agg.getUnits())
                .put("predictedData", predictedData)
                .put("events", events);
        return resp
                .put("err", false)
                .put("data", result);
    }

    // Clears status, and a licensed component then starts the hourly predict chain. stationStarted
    // later cancels this ticket and replaces it with a quicker first run.
    @Override
    public void started() throws Exception {
        defaultValues();
        if (!isLicensed()) {
            removeAccess();
            return;
        }
        schedulePredict();
    }

    // Replaces any pending hourly run with a single predict 10,000 ms later, covering the two
    // hours before now; that run's finally block then restarts the hourly chain. Any earlier
    // startup ticket is cancelled first, so a repeated start does not schedule twice.
    @Override
    public void stationStarted() {
        if (!isLicensed()) {
            removeAccess();
            return;
        }
        if(ticket != null) {
            ticket.cancel();
            ticket = null;
        }
        if(loadLastAtStart != null) {
            loadLastAtStart.cancel();
            loadLastAtStart = null;
        }
        if(getEnabled()) {
            loadLastAtStart = Clock.schedule(this, BRelTime.make(10000L), predict, BAbsTime.now().subtract(BRelTime.makeHours(2)));
        }
    }

    // Cancels the recurring run, so no later predict fires from it on a stopped component.
    @Override
    public void stopped() {
        if(ticket != null) {
            ticket.cancel();
            ticket = null;
        }
    }

    // train and predict are wrapped in an Invocation and queued on the energy manager's aggregator
    // worker pool, so long queries run off the caller's thread; other actions use the default
    // post. The method returns null in both branches, so callers never get a future back. It
    // throws when the energy manager service is absent.
    @Override
    public IFuture post(Action action, BValue argument, Context cx) {
        if(action.equals(train) || action.equals(predict)) {
            Invocation inv = new Invocation(this, action, argument, cx);
            Optional<BN4EnergyManager> emService = BN4EnergyManager.get();
            if(!emService.isPresent()) { throw new RuntimeException("Can not find ev service"); }
            else {
                emService.get().getAggregatorWorkerPool().post(inv);
            }
        } else {
            super.post(action, argument, cx);
        }
         
        return null;   
    }

    // Works in two passes. The first clips the training range to the data both series hold,
    // requires at least 14 days, fits with ALPHA, and stores the model, the temperature min and
    // max, and BModelInfo. The second rescores from the training start up to the current hour, so
    // the events also cover time after the training end. The min and max must be set before the
    // second pass reads them.
    private void processModel(BOrd aggOrd, BOrd oatOrd, BAbsTime time, BStation station)
    {
        int intervalMinutes = (int)ROLLUP_INTERVAL.getIntervalAmount()*60;
        BMeterAggregator agg = (BMeterAggregator) aggOrd.get(station);

        BAbsTime[] commonTimeRange = getCommonTimeRange(aggOrd, oatOrd, time, station);

        if(commonTimeRange == null) {
            setStatus("Model is not trained. No data is available in selected time range");
            return;
        }
        // The clipped range is checked again, so a range that passed changed can still fail here.
        // For example, meter data covering only 13 days 23 hours of a one-year range stops
        // training.
        if(commonTimeRange[1].getMillis() - commonTimeRange[0].getMillis() < 1000*60*60*24*14) {
            setStatus("Model is not trained. Less than 2 weeks data is available in selected time range");
            return;
        }
        setStatus("Model is training");
        AggregatorResult aggResult = getResult(agg, commonTimeRange);
        FloatColumn y = aggResult.getValues();
        LongColumn timestamp = aggResult.getTimestamps();
        ArrayList<FloatColumn>  X = mlUtils.calcTOW(timestamp, intervalMinutes);
        if(!oatOrd.isNull() && getIsOutdoorTempDependent()) {
            BMeterAggregator oat = (BMeterAggregator) oatOrd.get(station);
            AggregatorResult oatResult = getResult(oat, commonTimeRange);
            FloatColumn tempColumn = oatResult.getValues();
            // Min and max are taken from the training data and persisted, so later feature
            // building uses the same bin edges.
            double minTempVal = tempColumn.min();
            double maxTempVal = tempColumn.max();
            setMinTemp(minTempVal);
            setMaxTemp(maxTempVal);
            X.addAll(mlUtils.createTempFeature(tempColumn, getNumBins(), (float) minTempVal, (float)  maxTempVal));
        }
        JSONObject modelResults = mlUtils.trainStandardModel(X, y, false, ALPHA);
        setModelResults(modelResults.toString());
        setStatus("Model is trained");
        BOrd modelOATOrd = BOrd.NULL;
        // A model trained without temperature records a null ord, so inference skips temperature
        // features even if the flag is turned on later.
        if(getIsOutdoorTempDependent()) { modelOATOrd = oatOrd;}
        setModelInformation(new BModelInfo(getTrainingTimeRange(), modelOATOrd, modelResults.getDouble("RSquared"), modelResults.getDouble("CVRMSE")));
        setLastTrained(BAbsTime.now());

        // The training start is evaluated at the same time used for fitting, so the rescored
        // window starts where training did.
        BAbsTime startTime = getTrainingTimeRange().getStartTime(time);
        BAbsTime endTime = BAbsTime.now();
        endTime = BAbsTime.make(endTime.getYear(), endTime.getMonth(), endTime.getDay(), endTime.getHour(), 0, 0, 0);
        // we need to get all data for the anomalies
        commonTimeRange = getCommonTimeRange(aggOrd, oatOrd, startTime, endTime, station);
        aggResult = getResult(agg, commonTimeRange);
        y = aggResult.getValues();
        timestamp = aggResult.getTimestamps();
        X = mlUtils.calcTOW(timestamp, intervalMinutes);
        if(!oatOrd.isNull() && getIsOutdoorTempDependent()) {
            BMeterAggregator oat = (BMeterAggregator) oatOrd.get(station);
            AggregatorResult oatResult = getResult(oat, commonTimeRange);
            FloatColumn tempColumn = oatResult.getValues();
            X.addAll(mlUtils.createTempFeature(tempColumn, getNumBins(), (float) getMinTemp(), (float)  getMaxTemp()));
        }
        // Passing true makes an event still open at the last sample set isAnomalyEventOngoing.
        JSONObject anomalyEvents = computeAnomalies(X, y.toDoubleArray(), timestamp.data().toLongArray(),
                aggOrd.encodeToString(), agg.getDisplayName(null), agg.getUnits(), true);
        setAnomalyEvents(anomalyEvents.toString());
        setStatus("Anomaly events are computed for [" + startTime.toString() + " , " + endTime.toString() + "]");
    }

    // Scores the window [startTime, endTime], clipped to the available data, with the stored model
    // and merges the resulting events into the stored list. The status text shows the requested
    // range, not the clipped one.
    private void processInference(BOrd aggOrd, BOrd oatOrd, BAbsTime startTime, BAbsTime endTime, BStation station)
    {
        int intervalMinutes = (int)ROLLUP_INTERVAL.getIntervalAmount()*60;
        BMeterAggregator agg = (BMeterAggregator) aggOrd.get(station);

        BAbsTime[] commonTimeRange = getCommonTimeRange(aggOrd, oatOrd, startTime, endTime, station);
        if(commonTimeRange == null) {
            setStatus("Prediction is not performed. No data is available in selected time range");
            return;
        }
        AggregatorResult aggResult = getResult(agg, commonTimeRange);
        FloatColumn y = aggResult.getValues();
        LongColumn timestamp = aggResult.getTimestamps();
        ArrayList<FloatColumn>  X = mlUtils.calcTOW(timestamp, intervalMinutes);
        if(!oatOrd.isNull() && getIsOutdoorTempDependent()) {
            BMeterAggregator oat = (BMeterAggregator) oatOrd.get(station);
            AggregatorResult oatResult = getResult(oat, commonTimeRange);
            FloatColumn tempColumn = oatResult.getValues();
            X.addAll(mlUtils.createTempFeature(tempColumn, getNumBins(), (float) getMinTemp(), (float)  getMaxTemp()));
        }
        JSONObject anomalyEvents = updateAnomalies(X, y.toDoubleArray(), timestamp.data().toLongArray(),
                aggOrd.encodeToString(), agg.getDisplayName(null), agg.getUnits());
        setAnomalyEvents(anomalyEvents.toString());
        setStatus("Anomaly events are updated for [" + startTime.toString() + " , " + endTime.toString() + "]");
    }

    // Returns one JSON row per hour with the measured value and both band edges, plus the bounds
    // as fractions; the array is empty when no model is stored. X.get(0) requires at least one
    // feature column, and y and timestamp must have the same row count n.
    private JSONArray computePredictedData(ArrayList<FloatColumn> X, double[] y, long[] timestamp) {
        int n = X.get(0).size();
        // Converts percent to a fraction, so 10 becomes 0.1.
        double upperBound = getUpperBound()/100.0;
        double lowerBound = getLowerBound()/100.0;
        double[] lower = new double[n];
        double[] upper = new double[n];
        JSONArray predictedData = new JSONArray();
        String modelResults = getModelResults();
        if(modelResults.isEmpty()){
            return predictedData;
        }
        modelInfo results = modelInfo.fromJSON(new JSONObject(modelResults));
        double[] pred = getPredictedMean(X, results);
        getPredictionIntervals(lower, upper, X, results, lowerBound, upperBound, pred);

        for(int i = 0; i < n; i++) {
            predictedData.put(new JSONObject()
                    .put("ts", timestamp[i])
                    .put("localTimeStamp", BAbsTime.make(timestamp[i]).encodeToString())
                    .put("value", y[i])
                    .put("high", upper[i])
                    .put("low", lower[i])
                    .put("lowerBound", lowerBound)
                    .put("upperBound", upperBound));
        }
        return predictedData;
    }
    // Variant used by getMLValues. Its events carry only times, sums and bounds. It does not write
    // the ongoing flag, and an event open at the end still closes at the last timestamp.
    private JSONArray computeAnomalies(ArrayList<FloatColumn> X, double[] y, long[] timestamp) {
        int n = X.get(0).size();
        double upperBound = getUpperBound()/100.0;
        double lowerBound = getLowerBound()/100.0;
        double[] lower = new double[n];
        double[] upper = new double[n];
        JSONArray anomalyEvents = new JSONArray();
        ArrayList<Long> startTimes = new ArrayList<>();
        ArrayList<Long> endTimes = new ArrayList<>();
        ArrayList<Double> diffValues = new ArrayList<>();
        ArrayList<Double> diffPercentages = new ArrayList<>();
        String modelResults = getModelResults();
        if(modelResults.isEmpty()){
            return anomalyEvents;
        }
        modelInfo results = modelInfo.fromJSON(new JSONObject(getModelResults()));
        double[] pred = getPredictedMean(X, results);
        getPredictionIntervals(lower, upper, X, results, lowerBound, upperBound, pred);
        getAnomalyTimes(startTimes, endTimes, diffValues, diffPercentages, y, lower, upper, timestamp, false);
        for(int i = 0; i < startTimes.size(); i++) {
            anomalyEvents.put(new JSONObject()
                    .put("startTimeStamp", startTimes.get(i))
                    .put("endTimeStamp", endTimes.get(i))
                    .put("diffValues", diffValues.get(i))
                    .put("diffPercentages", diffPercentages.get(i))
                    .put("upperBound", upperBound)
                    .put("lowerBound", lowerBound));
        }
        return anomalyEvents;
    }
    // Variant used for stored events. It parses modelResults without an empty check, so callers
    // must make sure a model exists. It writes isAnomalyEventOngoing from the last sample and
    // wraps the list as {eventsData: [...]}.
    private JSONObject computeAnomalies(ArrayList<FloatColumn> X, double[] y, long[] timestamp, String aggOrd, String aggName, String aggUnits, boolean shouldReportOngoingEvent) {
        int n = X.get(0).size();
        double upperBound = getUpperBound()/100.0;
        double lowerBound = getLowerBound()/100.0;
        double[] lower = new double[n];
        double[] upper = new double[n];
        JSONArray anomalyEvents = new JSONArray();
        ArrayList<Long> startTimes = new ArrayList<>();
        ArrayList<Long> endTimes = new ArrayList<>();
        ArrayList<Double> diffValues = new ArrayList<>();
        ArrayList<Double> diffPercentages = new ArrayList<>();
        modelInfo results = modelInfo.fromJSON(new JSONObject(getModelResults()));
        double[] pred = getPredictedMean(X, results);
        getPredictionIntervals(lower, upper, X, results, lowerBound, upperBound, pred);
        boolean isAnomalyEventOngoing = getAnomalyTimes(startTimes, endTimes, diffValues, diffPercentages, y, lower, upper, timestamp,
                shouldReportOngoingEvent);
        setIsAnomalyEventOngoing(isAnomalyEventOngoing);
        for(int i = 0; i < startTimes.size(); i++) {
            anomalyEvents.put(new JSONObject()
                    .put("name", aggName)
                    .put("ord",aggOrd)
                    .put("startTimeStamp", startTimes.get(i))
                    .put("endTimeStamp", endTimes.get(i))
                    .put("diffValues", diffValues.get(i))
                    .put("diffPercentages", diffPercentages.get(i))
                    .put("upperBound", upperBound)
                    .put("lowerBound", lowerBound)
                    .put("units", aggUnits)
            );
        }
        return new JSONObject().put("eventsData", anomalyEvents);
    }

    // Replaces the part of the stored event list that the new window covers with freshly computed
    // events, and keeps the stored events before and after it. It needs a non-empty timestamp
    // array and a stored anomalyEvents JSON with an eventsData array. New events for a window
    // wholly before or after the stored ones are prepended or appended; a window spanning all
    // stored events replaces the list.
    private JSONObject updateAnomalies(ArrayList<FloatColumn> X, double[] y, long[] timestamp, String aggOrd, String aggName, String aggUnits) {
        int startIndex = 0, endIndex = -1;
        long startTime = timestamp[0], endTime = timestamp[timestamp.length - 1];
        JSONArray currentAnomalies = new JSONObject(getAnomalyEvents()).getJSONArray("eventsData");
        JSONArray newAnomalies = computeAnomalies(X, y, timestamp, aggOrd, aggName, aggUnits, true).getJSONArray("eventsData");
        int currentSize = currentAnomalies.length();
        JSONArray updatedAnomalies = new JSONArray();
        if(currentSize == 0) {
            return new JSONObject().put("eventsData", newAnomalies);
        }
        JSONObject firstAnomaly = currentAnomalies.getJSONObject(0);
        JSONObject lastAnomaly = currentAnomalies.getJSONObject(currentSize - 1);
        if(endTime < firstAnomaly.getLong("startTimeStamp")) {
            JSONUtils.putAll(updatedAnomalies, newAnomalies);
            JSONUtils.putAll(updatedAnomalies, currentAnomalies);
            return new JSONObject().put("eventsData", updatedAnomalies);
        }
        if(startTime > lastAnomaly.getLong("endTimeStamp")) {
            JSONUtils.putAll(updatedAnomalies, currentAnomalies);
            JSONUtils.putAll(updatedAnomalies, newAnomalies);
            return new JSONObject().put("eventsData", updatedAnomalies);
        }
        if(startTime <= firstAnomaly.getLong("startTimeStamp") && endTime >= lastAnomaly.getLong("endTimeStamp")) {
            return new JSONObject().put("eventsData", newAnomalies);
        }
        // startIndex ends one past the last stored event that starts before the window, and
        // endIndex at the last stored event that ends before the window's end. Example: stored
        // events 0–10, 20–30 and 40–50 with window 25–100 give startIndex 2 and endIndex 2. Events
        // 0–10 and 20–30 are kept, then the new events are added, and nothing follows them.
        for(int i = 0; i < currentAnomalies.length(); i++) {
            JSONObject anomaly_i = currentAnomalies.getJSONObject(i);
            long startTime_i = anomaly_i.getLong("startTimeStamp");
            long endTime_i = anomaly_i.getLong("endTimeStamp");
            if (startTime_i < startTime) {
                startIndex = i + 1;
            }
            if (endTime_i < endTime) {
                endIndex = i;
            }
        }
        for(int i = 0; i < startIndex; i++) {
            updatedAnomalies.put(currentAnomalies.getJSONObject(i));
        }
        for(int i = 0; i < newAnomalies.length(); i++) {
            updatedAnomalies.put(newAnomalies.getJSONObject(i));
        }
        for(int i = endIndex+1; i < currentSize; i++) {
            updatedAnomalies.put(currentAnomalies.getJSONObject(i));
        }
        return new JSONObject().put("eventsData", updatedAnomalies);
    }

    // Returns the events of one ord that touch [startTime, endTime], from a list sorted by time. A
    // window wholly outside the list gives an empty array. A window strictly enclosing the whole
    // list returns the input as it is, with no ord filtering in that case.
    public static JSONArray filterAnomalies(JSONArray anomalies, long startTime, long endTime,
                                            String aggOrd) {
        if (anomalies.length() == 0) {
            return anomalies;
        }
        int startIndex = 0, endIndex = -1;
        JSONObject firstAnomaly = anomalies.getJSONObject(0);
        JSONObject lastAnomaly = anomalies.getJSONObject(anomalies.length() - 1);
        if (endTime < firstAnomaly.getLong("startTimeStamp")) {
            return new JSONArray();
        }
        if (startTime > lastAnomaly.getLong("endTimeStamp")) {
            return new JSONArray();
        }
        if (startTime < firstAnomaly.getLong("startTimeStamp") && endTime > lastAnomaly.getLong("endTimeStamp")) {
            return anomalies;
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < anomalies.length(); i++) {
            JSONObject anomaly_i = anomalies.getJSONObject(i);
            long startTime_i = anomaly_i.getLong("startTimeStamp");
            long endTime_i = anomaly_i.getLong("endTimeStamp");
            // Example: events 0–10, 20–30 and 40–50 with window 25–45. The first event ends at or
            // before 25, so startIndex becomes 1; all three start before 45, so endIndex is 2.
            // Events 20–30 and 40–50 are then checked against aggOrd.
            if (endTime_i <= startTime) {
                startIndex = i + 1;
            }
            if (startTime_i < endTime) {
                endIndex = i;
            }
        }
        for (int i = startIndex; i <= endIndex; i++) {
            if (anomalies.optJSONObject(i).getString("ord").equals(aggOrd)) {
                result.put(anomalies.optJSONObject(i));
            }
        }
        return result;
    }

    // Linear prediction per row: the intercept plus the dot product of the feature row with the
    // stored weights. For example, intercept 5, weights (2, 1) and row (1, 0) give 7. The weight
    // count must match the number of feature columns.
    private static double[] getPredictedMean(ArrayList<FloatColumn> X, modelInfo results)
    {
        int n = X.get(0).size();
        int p = X.size();
        double intercept = results.getIntercept();
        double[] w = results.getParams();
        double[][] x = mlUtils.getFeaturesAs2DArray(X, n, p);
        double[] pred = new double[n];
        for(int i=0; i < n; i++) {
            pred[i] = intercept + smile.math.Math.dot(x[i], w);
        }
        return pred;
    }
    // Same computation on an already built matrix with an explicit row count.
    private static double[] getPredictedMean(double[][] x, double[] w, double intercept, int n)
    {
        double[] pred = new double[n];
        for(int i=0; i < n; i++) {
            pred[i] = intercept + smile.math.Math.dot(x[i], w);
        }
        return pred;
    }
    // Band used by computePredictedData and both computeAnomalies variants. The half width is
    // sigma times the t score times sqrt(1 + |SVInvSquared · (V x)|), with x holding p+1 entries
    // including the intercept term. Each edge then moves by its bound times the full width, 2 ·
    // half. Example: pred 100, half 10, upper 0.1 and lower -0.2 give upper 0.1·20 + 110 = 112 and
    // lower -0.2·20 + 90 = 86.
    private static void getPredictionIntervals(double[] lower, double[] upper, ArrayList<FloatColumn> X, modelInfo results, double lowerBound, double upperBound, double[] pred)
    {
        int n = X.get(0).size();
        int p = X.size();
        double[] vx = new double[p+1];
        double[][] V = results.getV();
        double[][] x_with_intercept = mlUtils.getFeaturesWithIntercept(X, n, p);
        double scalingFactor = results.getSigma() * results.getTScore();
        double[] SVInvSquared = results.getSVInvSquared();
        Arrays.fill(lower, lowerBound);
        Arrays.fill(upper, upperBound);
        for(int i=0; i < n; i++) {
            smile.math.Math.ax(V, x_with_intercept[i], vx);
            double halfInterval = scalingFactor * smile.math.Math.sqrt(1.0 + smile.math.Math.abs(smile.math.Math.dot(SVInvSquared, vx)));
            lower[i] *= 2.0 * halfInterval;
            upper[i] *= 2.0 * halfInterval;
            lower[i] += pred[i] - halfInterval;
            upper[i] += pred[i] + halfInterval;
        }
    }
    // Same band as the overload above, but it computes the prediction itself and takes the dot
    // product under the square root without an absolute value.
    private static void getPredictionIntervals(double[] lower, double[] upper, ArrayList<FloatColumn> X, double lowerBound, double upperBound, modelInfo results)
    {
        int n = X.get(0).size();
        int p = X.size();
        double[] vx = new double[p+1];
        double[][] V = results.getV();
        double[][] x_with_intercept = mlUtils.getFeaturesWithIntercept(X, n, p);
        double scalingFactor = results.getSigma() * results.getTScore();
        double[] SVInvSquared = results.getSVInvSquared();
        double[] pred = getPredictedMean(X, results);
        Arrays.fill(lower, lowerBound);
        Arrays.fill(upper, upperBound);
        for(int i=0; i < n; i++) {
            smile.math.Math.ax(V, x_with_intercept[i], vx);
            double halfInterval = scalingFactor * smile.math.Math.sqrt(1.0 + smile.math.Math.dot(SVInvSquared, vx));
            lower[i] *= 2.0 * halfInterval;
            upper[i] *= 2.0 * halfInterval;
            lower[i] += pred[i] - halfInterval;
            upper[i] += pred[i] + halfInterval;
        }
    }
    // Multiplicative form: each edge is the raw interval edge scaled by one plus its bound. For
    // example, pred 100, half 10 and lower bound -0.2 give 0.8 · 90 = 72 for the lower edge.
    private static void getPredictionIntervals(double[] lower, double[] upper, double[] pred, double[][] V, double[][] x_with_intercept,
                      double[] SVInvSquared, double lowerBound, double upperBound, double scalingFactor, int n, int p)
    {
        double[] vx = new double[p+1];
        Arrays.fill(lower, 1.0 + lowerBound);
        Arrays.fill(upper, 1.0 + upperBound);
        for(int i=0; i < n; i++) {
            smile.math.Math.ax(V, x_with_intercept[i], vx);
            double halfInterval = scalingFactor * smile.math.Math.sqrt(1.0 + smile.math.Math.dot(SVInvSquared, vx));
            lower[i] *= pred[i] - halfInterval;
            upper[i] *= pred[i] + halfInterval;
        }
    }
    // Walks the samples once, tracking one open high event (above upper) and one open low event
    // (below lower). An event's diff sums y minus the crossed edge over its samples, and its
    // percentage sums 2(y−edge)/(|y|+|edge|). That division cannot hit zero, because y differs
    // from the edge whenever a sample is counted. Returns true only when an event is still open at
    // the end and the caller asked for ongoing reporting.
    private static boolean getAnomalyTimes(ArrayList<Long> startTimes, ArrayList<Long> endTimes, ArrayList<Double> diffValues,
                                           ArrayList<Double> diffPercentages, double[] y,
                                           double[] lower, double[] upper, long[] timestamp, boolean shouldReportOngoingEvent) {
        int n = upper.length;
        boolean isAnomalyEventOngoing = false;
        boolean isHighEventNew = true, isLowEventNew = true;
        long startTime = 0, endTime = 0, tempStartTime = 0, tempEndTime = 0;
        double tempDiff = 0, tempPercentage = 0;
        for (int i = 0; i < n; i++) {
            if (y[i] > upper[i] && isHighEventNew) {
                // Entering a high event while a low one is open first closes the low one at this
                // timestamp and resets the sums.
                if (!isLowEventNew) {
                    isLowEventNew = true;
                    startTimes.add(tempStartTime);
                    endTimes.add(timestamp[i]);
                    diffValues.add(tempDiff);
                    diffPercentages.add(tempPercentage);
                    tempDiff = 0; tempPercentage = 0;
                }
                isHighEventNew = false;
                tempStartTime = timestamp[i];
                tempDiff += (y[i] - upper[i]);
                tempPercentage += 2.0 * (y[i] - upper[i]) / (Math.abs(y[i]) + Math.abs(upper[i]));
            } else if (y[i] > upper[i]) {
                tempDiff += (y[i] - upper[i]);
                tempPercentage += 2.0 * (y[i] - upper[i]) / (Math.abs(y[i]) + Math.abs(upper[i]));
            } else if (y[i] <= upper[i] && !isHighEventNew) {
                isHighEventNew = true;
                tempEndTime = timestamp[i];
            }
             // An event is recorded once both its start and its end differ from the last recorded
             // ones. Example: y above upper at t1 and t2 and back inside at t3. Start t1 stays
             // pending until t3 sets the end, and then t1–t3 is recorded with the diffs of t1 and
             // t2 summed.
             if (startTime != tempStartTime && endTime != tempEndTime) {
                 startTime = tempStartTime;
                 endTime = tempEndTime;
                 startTimes.add(startTime);
                 endTimes.add(endTime);
                 diffValues.add(tempDiff);
                 diffPercentages.add(tempPercentage);
                 tempDiff = 0; tempPercentage = 0;
             }
            // The low side mirrors the high side, so its diffs and percentages add up as negative
            // values.
            if (y[i] < lower[i] && isLowEventNew) {
                isLowEventNew = false;
                tempStartTime = timestamp[i];
                tempDiff += (y[i] - lower[i]);
                tempPercentage += 2.0 * (y[i] - lower[i]) / (Math.abs(y[i]) + Math.abs(lower[i]));
            } else if (y[i] < lower[i]) {
                tempDiff += (y[i] - lower[i]);
                tempPercentage += 2.0 * (y[i] - lower[i]) / (Math.abs(y[i]) + Math.abs(lower[i]));
            } else if (y[i] >= lower[i] && !isLowEventNew) {
                isLowEventNew = true;
                tempEndTime = timestamp[i];
            }
             if (startTime != tempStartTime && endTime != tempEndTime) {
                 startTime = tempStartTime;
                 endTime = tempEndTime;
                 startTimes.add(startTime);
                 endTimes.add(endTime);
                 diffValues.add(tempDiff);
                 diffPercentages.add(tempPercentage);
                 tempDiff = 0; tempPercentage = 0;
             }
        }
        // An event still open after the last sample is closed at the final timestamp.
        if (!isLowEventNew || !isHighEventNew) {
            startTimes.add(tempStartTime);
            endTimes.add(timestamp[n-1]);
            diffValues.add(tempDiff);
            diffPercentages.add(tempPercentage);
            if(shouldReportOngoingEvent) { isAnomalyEventOngoing = true; }
        }
        return isAnomalyEventOngoing;
    }

    // Intersects the training range, evaluated at time, with the meter's available data and, when
    // temperature features are used, with the temperature aggregator's. Returns null only when the
    // range starts after the meter's last sample. Example: a one-year range over a meter that
    // holds eight months of data is clipped to those eight months.
    private BAbsTime [] getCommonTimeRange(BOrd aggOrd, BOrd oatOrd, BAbsTime time, BStation station)
    {
        BAbsTime [] commonTimeRange = new BAbsTime[2];
        BAbsTime startTime = getTrainingTimeRange().getStartTime(time);
        BAbsTime endTime = getTrainingTimeRange().getEndTime(time);
        BMeterAggregator agg = (BMeterAggregator) aggOrd.get(station);
        BAbsTime firstTimeStampAvailableAgg = agg.getFirstTimeStamp();
        BAbsTime lastTimeStampAvailableAgg = agg.getLastTimeStamp();
        if(startTime.isAfter(lastTimeStampAvailableAgg)) {
            return null;
        }
        if(startTime.isBefore(firstTimeStampAvailableAgg)) {
            startTime = firstTimeStampAvailableAgg;
        }
        if(endTime.isAfter(lastTimeStampAvailableAgg)) {
            endTime = lastTimeStampAvailableAgg;
        }
        if(!oatOrd.isNull() && getIsOutdoorTempDependent()) {
            BMeterAggregator oat = (BMeterAggregator) oatOrd.get(station);
            BAbsTime firstTimeStampAvailableOAT = oat.getFirstTimeStamp();
            BAbsTime lastTimeStampAvailableOAT = oat.getLastTimeStamp();
            if(startTime.isBefore(firstTimeStampAvailableOAT)) {
                startTime = firstTimeStampAvailableOAT;
            }
            if(endTime.isAfter(lastTimeStampAvailableOAT)) {
                endTime = lastTimeStampAvailableOAT;
            }
        }
        commonTimeRange[0] = startTime;
        commonTimeRange[1] = endTime;
        return commonTimeRange;
    }

    // Same clipping for an explicit window. With the near-epoch start from doPredict's null case,
    // the start becomes the first sample both series hold.
    private BAbsTime [] getCommonTimeRange(BOrd aggOrd, BOrd oatOrd, BAbsTime startTime, BAbsTime endTime, BStation station)
    {
        BAbsTime [] commonTimeRange = new BAbsTime[2];
        BMeterAggregator agg = (BMeterAggregator) aggOrd.get(station);
        BAbsTime firstTimeStampAvailableAgg = agg.getFirstTimeStamp();
        BAbsTime lastTimeStampAvailableAgg = agg.getLastTimeStamp();
        if(startTime.isAfter(lastTimeStampAvailableAgg)) {
            return null;
        }
        if(startTime.isBefore(firstTimeStampAvailableAgg)) {
            startTime = firstTimeStampAvailableAgg;
        }
        if(endTime.isAfter(lastTimeStampAvailableAgg)) {
            endTime = lastTimeStampAvailableAgg;
        }
        if(!oatOrd.isNull() && getIsOutdoorTempDependent()) {
            BMeterAggregator oat = (BMeterAggregator) oatOrd.get(station);
            BAbsTime firstTimeStampAvailableOAT = oat.getFirstTimeStamp();
            BAbsTime lastTimeStampAvailableOAT = oat.getLastTimeStamp();
            if(startTime.isBefore(firstTimeStampAvailableOAT)) {
                startTime = firstTimeStampAvailableOAT;
            }
            if(endTime.isAfter(lastTimeStampAvailableOAT)) {
                endTime = lastTimeStampAvailableOAT;
            }
        }
        commonTimeRange[0] = startTime;
        commonTimeRange[1] = endTime;
        return commonTimeRange;
    }

    // Hourly rollup query over the clipped range. Its values become y and its timestamps feed
    // calcTOW and the event times.
    private AggregatorResult getResult(BMeterAggregator agg, BAbsTime [] commonTimeRange)
    {
        return agg.query(commonTimeRange[0].getMillis(),
                commonTimeRange[1].getMillis(),
                ROLLUP_INTERVAL, false).getSeries();
    }

    private void defaultValues() {
        setStatus("");
    }

    // Looks up the energy manager service. Optional.get throws when the service is absent, so the
    // license check assumes the service is installed.
    private boolean isLicensed() {
        BN4EnergyManager ev = (BN4EnergyManager) BN4EnergyManager.get().get();
        return ev.getLicenseManager()
                .canUse(BFeatureName.anomalyModel);
    }

    // Wipes the model, the events and the model info, and disables the component, so a later
    // license needs a fresh training run before prediction resumes.
    private void removeAccess() {
        // Remove licensed features
        setStatus("Anomaly Detection feature is not licensed");
        setModelResults("");
        setAnomalyEvents("");
        setModelInformation(new BModelInfo());
        setEnabled(false);
    }

    public void doTest() throws Exception {

    }
}
