package com.telritec.n4energymanager.et;

import com.telritec.energyvision.aggregator.AggregatorResult;
import com.telritec.energyvision.aggregator.IntegritySeries;
import com.telritec.energyvision.aggregator.Interval;
import com.telritec.n4energymanager.license.BFeatureName;
import com.telritec.n4energymanager.license.BLicenseManager;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.meteraggregator.QueryResult;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

/**
 * Server side component for Energy/Temperature (ET) Analysis of an x axis and a y axis meter aggregator.
 */

@NiagaraType
@NiagaraProperty(
        name = "status",
        type = "BStatusString",
        defaultValue="DEFAULT_STATUS",
        flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
)
@NiagaraProperty(
        name = "xAxisAggregator",
        type = "BOrd",
        defaultValue = "BOrd.NULL")
@NiagaraProperty(
        name = "yAxisAggregator",
        type = "BOrd",
        defaultValue = "BOrd.NULL")
@NiagaraProperty(
        name = "EnergyStart",
        type = "double",
        defaultValue = "0.0",
        flags = Flags.SUMMARY
)
@NiagaraProperty(
        name = "Energy1",
        type = "double",
        defaultValue = "0.0",
        flags = Flags.SUMMARY
)
@NiagaraProperty(
        name = "Energy2",
        type = "double",
        defaultValue = "0.0",
        flags = Flags.SUMMARY
)
@NiagaraProperty(
        name = "Energy3",
        type = "double",
        defaultValue = "0.0",
        flags = Flags.SUMMARY
)
@NiagaraProperty(
        name = "EnergyEnd",
        type = "double",
        defaultValue = "0.0",
        flags = Flags.SUMMARY
)
@NiagaraProperty(
        name = "TemperatureStart",
        type = "double",
        defaultValue = "0.0",
        flags = Flags.SUMMARY
)
@NiagaraProperty(
        name = "Temperature1",
        type = "double",
        defaultValue = "0.0",
        flags = Flags.SUMMARY
)
@NiagaraProperty(
        name = "Temperature2",
        type = "double",
        defaultValue = "0.0",
        flags = Flags.SUMMARY
)
@NiagaraProperty(
        name = "Temperature3",
        type = "double",
        defaultValue = "0.0",
        flags = Flags.SUMMARY
)
@NiagaraProperty(
        name = "TemperatureEnd",
        type = "double",
        defaultValue = "0.0",
        flags = Flags.SUMMARY
)
@NiagaraProperty(
        name = "upperBound",
        type = "double",
        defaultValue = "0.0",
        facets = {
                @Facet(name = "BFacets.MIN",
                        value = "0"),
                @Facet(name = "BFacets.MAX",
                        value = "100"),
                @Facet(name = "BFacets.UNITS",
                        value = "UnitDatabase.getUnit(\"percent\")")
        },
        flags = Flags.SUMMARY
)
@NiagaraProperty(
        name = "lowerBound",
        type = "double",
        defaultValue = "0.0",
        facets = {
                @Facet(name = "BFacets.MIN",
                        value = "-100"),
                @Facet(name = "BFacets.MAX",
                        value = "0"),
                @Facet(name = "BFacets.UNITS",
                        value = "UnitDatabase.getUnit(\"percent\")")
        },
        flags = Flags.SUMMARY
)
public class BETAnalysis extends BComponent {
    public static final Logger LOGGER = Logger.getLogger("n4em.analysis");

    private final static BStatusString DEFAULT_STATUS = new BStatusString("OK", BStatus.DEFAULT);
    // Shown while checkConfig runs; it is always replaced by OK or a fault message before
    // checkConfig returns.
    private final static BStatusString VALIDATING_STATUS = new BStatusString("Validating ET Analysis configuration", BStatus.DEFAULT);

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
    // @formatter:off
    // @formatter:on

    //region Property "status"

    /**
    * Slot for the {@code status} property.
    * @see #getStatus
    * @see #setStatus
    */

    public static final Property status = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, DEFAULT_STATUS, null);
    
    /**
     * Get the {@code status} property.
     * @see #status
     */
    public BStatusString getStatus() { return (BStatusString)get(status); }

    /**
     * Set the {@code status} property.
     * @see #status
     */
    public void setStatus(BStatusString v) { set(status, v, null); }

    //endregion Property "status"

    //region Property "xAxisAggregator"

    /**
     * Slot for the {@code xAxisAggregator} property.
     * @see #getXAxisAggregator
     * @see #setXAxisAggregator
     */
    public static final Property xAxisAggregator = newProperty(0, BOrd.NULL, null);
    
    /**
     * Get the {@code xAxisAggregator} property.
     * @see #xAxisAggregator
     */
    public BOrd getXAxisAggregator() { return (BOrd)get(xAxisAggregator); }

    /**
     * Set the {@code xAxisAggregator} property.
     * @see #xAxisAggregator
     */
    public void setXAxisAggregator(BOrd v) { set(xAxisAggregator, v, null); }

    //endregion Property "xAxisAggregator"

    //region Property "yAxisAggregator"

    /**
     * Slot for the {@code yAxisAggregator} property.
     * @see #getYAxisAggregator
     * @see #setYAxisAggregator
     */
    public static final Property yAxisAggregator = newProperty(0, BOrd.NULL, null);
    
    /**
     * Get the {@code yAxisAggregator} property.
     * @see #yAxisAggregator
     */
    public BOrd getYAxisAggregator() { return (BOrd)get(yAxisAggregator); }

    /**
     * Set the {@code yAxisAggregator} property.
     * @see #yAxisAggregator
     */
    public void setYAxisAggregator(BOrd v) { set(yAxisAggregator, v, null); }

    //endregion Property "yAxisAggregator"

    //region Property "EnergyStart"

    /**
    * Slot for the {@code EnergyStart} property.
    * @see #getEnergyStart
    * @see #setEnergyStart
    */

    public static final Property EnergyStart = newProperty(Flags.SUMMARY, 0.0, null);

    /**
     * Get the {@code EnergyStart} property.
     * @see #EnergyStart
     */
    public double getEnergyStart() { return getDouble(EnergyStart); }

    /**
     * Set the {@code EnergyStart} property.
     * @see #EnergyStart
     */
    public void setEnergyStart(double v) { setDouble(EnergyStart, v, null); }

    //endregion Property "EnergyStart"

    //region Property "Energy1"

    /**
    * Slot for the {@code Energy1} property.
    * @see #getEnergy1
    * @see #setEnergy1
    */

    public static final Property Energy1 = newProperty(Flags.SUMMARY, 0.0, null);

    /**
     * Get the {@code Energy1} property.
     * @see #Energy1
     */
    public double getEnergy1() { return getDouble(Energy1); }

    /**
     * Set the {@code Energy1} property.
     * @see #Energy1
     */
    public void setEnergy1(double v) { setDouble(Energy1, v, null); }

    //endregion Property "Energy1"

    //region Property "Energy2"

    /**
    * Slot for the {@code Energy2} property.
    * @see #getEnergy2
    * @see #setEnergy2
    */

    public static final Property Energy2 = newProperty(Flags.SUMMARY, 0.0, null);

    /**
     * Get the {@code Energy2} property.
     * @see #Energy2
     */
    public double getEnergy2() { return getDouble(Energy2); }

    /**
     * Set the {@code Energy2} property.
     * @see #Energy2
     */
    public void setEnergy2(double v) { setDouble(Energy2, v, null); }

    //endregion Property "Energy2"

    //region Property "Energy3"

    /**
    * Slot for the {@code Energy3} property.
    * @see #getEnergy3
    * @see #setEnergy3
    */

    public static final Property Energy3 = newProperty(Flags.SUMMARY, 0.0, null);

    /**
     * Get the {@code Energy3} property.
     * @see #Energy3
     */
    public double getEnergy3() { return getDouble(Energy3); }

    /**
     * Set the {@code Energy3} property.
     * @see #Energy3
     */
    public void setEnergy3(double v) { setDouble(Energy3, v, null); }

    //endregion Property "Energy3"

    //region Property "EnergyEnd"

    /**
    * Slot for the {@code EnergyEnd} property.
    * @see #getEnergyEnd
    * @see #setEnergyEnd
    */

    public static final Property EnergyEnd = newProperty(Flags.SUMMARY, 0.0, null);

    /**
     * Get the {@code EnergyEnd} property.
     * @see #EnergyEnd
     */
    public double getEnergyEnd() { return getDouble(EnergyEnd); }

    /**
     * Set the {@code EnergyEnd} property.
     * @see #EnergyEnd
     */
    public void setEnergyEnd(double v) { setDouble(EnergyEnd, v, null); }

    //endregion Property "EnergyEnd"

    //region Property "TemperatureStart"

    /**
    * Slot for the {@code TemperatureStart} property.
    * @see #getTemperatureStart
    * @see #setTemperatureStart
    */

    public static final Property TemperatureStart = newProperty(Flags.SUMMARY, 0.0, null);

    /**
     * Get the {@code TemperatureStart} property.
     * @see #TemperatureStart
     */
    public double getTemperatureStart() { return getDouble(TemperatureStart); }

    /**
     * Set the {@code TemperatureStart} property.
     * @see #TemperatureStart
     */
    public void setTemperatureStart(double v) { setDouble(TemperatureStart, v, null); }

    //endregion Property "TemperatureStart"

    //region Property "Temperature1"

    /**
    * Slot for the {@code Temperature1} property.
    * @see #getTemperature1
    * @see #setTemperature1
    */

    public static final Property Temperature1 = newProperty(Flags.SUMMARY, 0.0, null);

    /**
     * Get the {@code Temperature1} property.
     * @see #Temperature1
     */
    public double getTemperature1() { return getDouble(Temperature1); }

    /**
     * Set the {@code Temperature1} property.
     * @see #Temperature1
     */
    public void setTemperature1(double v) { setDouble(Temperature1, v, null); }

    //endregion Property "Temperature1"

    //region Property "Temperature2"

    /**
    * Slot for the {@code Temperature2} property.
    * @see #getTemperature2
    * @see #setTemperature2
    */

    public static final Property Temperature2 = newProperty(Flags.SUMMARY, 0.0, null);

    /**
     * Get the {@code Temperature2} property.
     * @see #Temperature2
     */
    public double getTemperature2() { return getDouble(Temperature2); }

    /**
     * Set the {@code Temperature2} property.
     * @see #Temperature2
     */
    public void setTemperature2(double v) { setDouble(Temperature2, v, null); }

    //endregion Property "Temperature2"

    //region Property "Temperature3"

    /**
    * Slot for the {@code Temperature3} property.
    * @see #getTemperature3
    * @see #setTemperature3
    */

    public static final Property Temperature3 = newProperty(Flags.SUMMARY, 0.0, null);

    /**
     * Get the {@code Temperature3} property.
     * @see #Temperature3
     */
    public double getTemperature3() { return getDouble(Temperature3); }

    /**
     * Set the {@code Temperature3} property.
     * @see #Temperature3
     */
    public void setTemperature3(double v) { setDouble(Temperature3, v, null); }

    //endregion Property "Temperature3"

    //region Property "TemperatureEnd"

    /**
    * Slot for the {@code TemperatureEnd} property.
    * @see #getTemperatureEnd
    * @see #setTemperatureEnd
    */

    public static final Property TemperatureEnd = newProperty(Flags.SUMMARY, 0.0, null);

    /**
     * Get the {@code TemperatureEnd} property.
     * @see #TemperatureEnd
     */
    public double getTemperatureEnd() { return getDouble(TemperatureEnd); }

    /**
     * Set the {@code TemperatureEnd} property.
     * @see #TemperatureEnd
     */
    public void setTemperatureEnd(double v) { setDouble(TemperatureEnd, v, null); }

    //endregion Property "TemperatureEnd"

    //region Property "upperBound"

    /**
     * Slot for the {@code upperBound} property.
     * @see #getUpperBound
     * @see #setUpperBound
     */
    public static final Property upperBound = newProperty(Flags.SUMMARY, 0.0, BFacets.make(
            BFacets.make(
                    BFacets.make(BFacets.MIN, 0),
                    BFacets.make(BFacets.MAX, 100)),
            BFacets.make(BFacets.UNITS, UnitDatabase.getUnit("percent"))));
    //  Zincified:
    //  min 0, max 100, units percent

    /**
     * Get the {@code upperBound} property.
     * @see #upperBound
     */
    public double getUpperBound() { return getDouble(upperBound); }

    /**
     * Set the {@code upperBound} property.
     * @see #upperBound
     */
    public void setUpperBound(double v) { setDouble(upperBound, v, null); }

    //endregion Property "upperBound"

    //region Property "lowerBound"

    /**
     * Slot for the {@code lowerBound} property.
     * @see #getLowerBound
     * @see #setLowerBound
     */
    public static final Property lowerBound = newProperty(Flags.SUMMARY, 0.0, BFacets.make(
            BFacets.make(
                    BFacets.make(BFacets.MIN, -100),
                    BFacets.make(BFacets.MAX, 0)),
            BFacets.make(BFacets.UNITS, UnitDatabase.getUnit("percent"))));
    //  Zincified:
    //  min -100, max 0, units percent

    /**
     * Get the {@code lowerBound} property.
     * @see #lowerBound
     */
    public double getLowerBound() { return getDouble(lowerBound); }

    /**
     * Set the {@code lowerBound} property.
     * @see #lowerBound
     */
    public void setLowerBound(double v) { setDouble(lowerBound, v, null); }

    //endregion Property "lowerBound"

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BETAnalysis.class);

    //JSON Keys this object produces
    private static final String X_KEY = "x";
    private static final String Y_KEY = "y";

    //Intervals this query produces integrity data for
    private static final String MONTHLY = "monthly";
    private static final String DAILY = "daily";

    //key for the overall integrity value
    private static final String OVERALL = "overall";

    // Entries are paired by index, not by matching timestamps, so both series are assumed to start
    // at the same instant and step by the same interval. The timestamp comes from the longer
    // series, and from y when the sizes are equal. Entries past the shorter series carry only the
    // longer series' key. Two empty series add nothing.
    private void buildJsonSeries(AggregatorResult x, AggregatorResult y, JSONArray jsonSeries) {
        int xSize = x.size();
        int ySize = y.size();
        if (xSize > ySize) {
            for (int i = 0; i < ySize; i++) {
                jsonSeries.put(new JSONObject()
                        .put("ts", x.getTimestamp(i))
                        .put(X_KEY, x.getValue(i))
                        .put(Y_KEY, y.getValue(i))
                );
            }
            for (int i = ySize; i < xSize; i++) {
                jsonSeries.put(new JSONObject()
                        .put("ts", x.getTimestamp(i))
                        .put(X_KEY, x.getValue(i))
                );
            }
        } else {
            for (int i = 0; i < xSize; i++) {
                jsonSeries.put(new JSONObject()
                        .put("ts", y.getTimestamp(i))
                        .put(Y_KEY, y.getValue(i))
                        .put(X_KEY, x.getValue(i))
                );
            }
            for (int i = xSize; i < ySize; i++) {
                jsonSeries.put(new JSONObject()
                        .put("ts", y.getTimestamp(i))
                        .put(Y_KEY, y.getValue(i))
                );
            }
        }
    }

    // Integrity data is added only when both series are IntegritySeries; if either is not, the
    // series gets empty arrays and an overall value of 0. The overall value comes from the monthly
    // series, not the daily one.
    private void addIntegrities(AggregatorResult daily, AggregatorResult monthly, JSONObject JSONIntegrities, String seriesName) {
        if (daily instanceof IntegritySeries && monthly instanceof IntegritySeries) {

            IntegritySeries iDaily = (IntegritySeries) daily;
            JSONArray dailyIntegrities = new JSONArray();
            int dailySize = iDaily.size();
            for (int i = 0; i < dailySize; i++) {
                dailyIntegrities.put(iDaily.getIntegrity(i));
            }

            IntegritySeries iMonthly = (IntegritySeries) monthly;
            JSONArray monthlyIntegrities = new JSONArray();
            int monthlySize = iMonthly.size();
            for (int i = 0; i < monthlySize; i++) {
                monthlyIntegrities.put(iMonthly.getIntegrity(i));
            }

            // The daily and monthly arrays keep the same order and length as their series, so each
            // index lines up with the matching series entry.
            JSONIntegrities.put(seriesName, new JSONObject()
                    .put(DAILY, dailyIntegrities)
                    .put(MONTHLY, monthlyIntegrities)
                    .put(OVERALL, iMonthly.getOverallIntegrity())
            );
        } else {
            //series without integrity data get empty integrity values
            JSONIntegrities.put(seriesName, new JSONObject()
                    .put(DAILY, new JSONArray())
                    .put(MONTHLY, new JSONArray())
                    .put(OVERALL, 0)
            );
        }
    }

    // Both ords are cast to BMeterAggregator without a check; the RPC entry point runs checkConfig
    // first.
    private JSONObject calculate(int year) {
        BMeterAggregator xAggregator = (BMeterAggregator) getXAxisAggregator().get(this);
        BMeterAggregator yAggregator = (BMeterAggregator) getYAxisAggregator().get(this);

        //get epoch ms for start of year and end of year
        LocalDateTime startOfYear = LocalDateTime.of(year, 1, 1, 0, 0);
        // The year is bounded in UTC from the start of the year to the start of the next. That is
        // 31,536,000,000 ms for a common year and 31,622,400,000 ms for a leap year.
        long queryStart = startOfYear.toInstant(ZoneOffset.UTC).toEpochMilli();
        long queryEnd = startOfYear.plusYears(1L).toInstant(ZoneOffset.UTC).toEpochMilli();

        //instantiate necessary time intervals
        Interval dailyInterval = new Interval(1, ChronoUnit.DAYS);
        Interval monthlyInterval = new Interval(1, ChronoUnit.MONTHS);

        // Monthly and daily series are queried separately over the same range. Only the daily
        // results feed the inactive and offline sections.
        QueryResult xResultMonthly = xAggregator.query(queryStart, queryEnd, monthlyInterval, false);
        QueryResult yResultMonthly = yAggregator.query(queryStart, queryEnd, monthlyInterval, false);
        AggregatorResult xMonthly = xResultMonthly.getSeries();
        AggregatorResult yMonthly = yResultMonthly.getSeries();
        int xMonthlySize = xMonthly.size();
        int yMonthlySize = yMonthly.size();

        QueryResult xResult = xAggregator.query(queryStart, queryEnd, dailyInterval, false);
        QueryResult yResult = yAggregator.query(queryStart, queryEnd, dailyInterval, false);

        AggregatorResult xDaily = xResult.getSeries();
        AggregatorResult yDaily = yResult.getSeries();
        int xDailySize = xDaily.size();
        int yDailySize = yDaily.size();

        JSONObject jsonResult = new JSONObject();

        //include ord list and other meta data
        JSONArray jsonBords = new JSONArray();
        // Each ord entry pairs the ord text with its aggregator's units, x first and y second.
        jsonBords.put(new JSONObject()
                .put("ord", getXAxisAggregator().toString())
                .put("unit", xAggregator.getUnits()));
        jsonBords.put(new JSONObject().
                put("ord", getYAxisAggregator().toString())
                .put("unit", yAggregator.getUnits()));
        JSONArray jsonMonthlySeries = new JSONArray();
        buildJsonSeries(xMonthly, yMonthly, jsonMonthlySeries);

        JSONArray jsonSeries = new JSONArray();
        // The daily series goes under "series" and the monthly series under "monthlyData".
        buildJsonSeries(xDaily, yDaily, jsonSeries);

        JSONObject jsonUnits = new JSONObject()
                .put(X_KEY, xAggregator.getUnits())
                .put(Y_KEY, yAggregator.getUnits());

        JSONObject jsonIntegrity = new JSONObject();
        addIntegrities(xDaily, xMonthly, jsonIntegrity, X_KEY);
        addIntegrities(yDaily, yMonthly, jsonIntegrity, Y_KEY);


        JSONObject jsonIdeal = new JSONObject();
        // Each plot point is [temperature, energy], in the order Start, 1, 2, 3, End. validateTemp
        // makes the temperatures strictly increasing along this list.
        JSONArray jsonPlot = new JSONArray()
                .put(new JSONArray().put(getTemperatureStart()).put(getEnergyStart()))
                .put(new JSONArray().put(getTemperature1()).put(getEnergy1()))
                .put(new JSONArray().put(getTemperature2()).put(getEnergy2()))
                .put(new JSONArray().put(getTemperature3()).put(getEnergy3()))
                .put(new JSONArray().put(getTemperatureEnd()).put(getEnergyEnd()));
        // Bounds are stored as percentages and sent as fractions: an upper bound of 15 becomes
        // 0.15, and a lower bound of -10 becomes -0.1.
        JSONObject jsonBoundary = new JSONObject().put("upper", getUpperBound()/100).put("lower", getLowerBound()/100);
        jsonIdeal.put("plot", jsonPlot).put("boundary", jsonBoundary);

        JSONObject jsonInactive = new JSONObject()
                .put(X_KEY, xResult.getInactive())
                .put(Y_KEY, yResult.getInactive());

        JSONObject jsonOffline = new JSONObject()
                .put(X_KEY, xResult.getOffline())
                .put(Y_KEY, yResult.getOffline());

        jsonResult
                .put("ordList", jsonBords)
                .put("series", jsonSeries)
                .put("units", jsonUnits)
                .put("integrity", jsonIntegrity)
                .put("ideal", jsonIdeal)
                .put("inactive", jsonInactive)
                .put("offline", jsonOffline)
                .put("tz", xDaily.getTimezone().getId())
                .put("monthlyData", jsonMonthlySeries);

        return jsonResult;
    }

    @NiagaraRpc(transports = {@Transport(type= TransportType.box)}, permissions = "unrestricted")
    public static JSONObject calculate(String ETOrd, double year, Context cx) throws Exception {
        if (!isLicenced(BFeatureName.etAnalysis)) {
            throw new Exception("ET analysis not licensed");
        }
        OrdTarget target = BOrd.make(ETOrd).resolve(Sys.getStation(), cx);
        // Read permission is checked against the caller's context, so a user only gets results for
        // components they can read.
        if (!target.canRead()) {
            throw new Exception("User does not have permissions to " + ETOrd);
        }
        BObject bObject = target.get();
        if (bObject instanceof BETAnalysis) {
            BETAnalysis etAnalysis = (BETAnalysis) bObject;
            // checkConfig also updates the component's status slot, so every call leaves a visible
            // status, even when it throws.
            if (etAnalysis.checkConfig()) {
                return etAnalysis.calculate((int) year);
            } else {
                throw new Exception("Invalid ET Analysis configuration");
            }
        } else {
            throw new Exception("Invalid ET Analysis component ord");
        }
    }

    // Looks up the licence manager through the energy manager service on each call; no result is
    // cached.
    private static boolean isLicenced(BFeatureName feature) {
        BN4EnergyManager ev = (BN4EnergyManager) BN4EnergyManager.get().get();
        BLicenseManager licenceManager = ev.getLicenseManager();
        return licenceManager.canUseFeature(feature).getBoolean();
    }

    // Reports the licence state of the data quality and ET analysis features under the keys "dq"
    // and "etAnalysis".
    private static JSONObject enabledFeatures() {
        JSONObject enabledFeatures = new JSONObject();
        enabledFeatures.put("dq", isLicenced(BFeatureName.dataQuality));
        enabledFeatures.put("etAnalysis", isLicenced(BFeatureName.etAnalysis));
        return enabledFeatures;
    }

    // Both a Java null and BOrd.NULL count as unset.
    private boolean validOrd(BOrd ord) {
        return Objects.nonNull(ord) && !ord.isNull();
    }

    // Accepts only a resolved BMeterAggregator; any other component type fails.
    private boolean validAgg(BObject agg) {
        return Objects.nonNull(agg) && agg instanceof BMeterAggregator;
    }

    // Checks both axes and the temperatures even after an earlier failure, so every problem is
    // logged. Status starts as "validating", and each failure overwrites it with a fault. The last
    // failure's message is the one left, and it returns to OK only when everything passes.
    private boolean checkConfig() {
        setStatus((BStatusString) VALIDATING_STATUS.newCopy());
        boolean allPassed = true;
        if (!validOrd(getXAxisAggregator())) {
            logError("X axis ord cannot be null");
            allPassed = false;
        } else if (!validAgg(getXAxisAggregator().get(Sys.getStation()))) {
            logError("X axis ord not for an Aggregator component");
            allPassed = false;
        }

        if (!validOrd(getYAxisAggregator())) {
            logError("Y axis ord cannot be null");
            allPassed = false;
        } else if (!validAgg(getYAxisAggregator().get(Sys.getStation()))) {
            logError("Y axis ord not for an Aggregator component");
            allPassed = false;
        }

        // validateTemp reports by throwing, and its message becomes the fault status. Status is
        // reset to OK only when the ord checks also passed.
        try {
            validateTemp();
            if (allPassed) {
                setStatus((BStatusString) DEFAULT_STATUS.newCopy());
            }
        } catch (Exception e) {
            logError(e.getMessage());
            allPassed = false;
        }

        return allPassed;
    }

    // Temperatures must rise strictly from Start through 1, 2 and 3 to End. Equal neighbours fail
    // too: 10, 20, 20 throws "20.0 <= 20.0".
    private void validateTemp() {
        double[] temperatures = {getTemperature1(), getTemperature2(), getTemperature3(), getTemperatureEnd()};
        double previousTemp = getTemperatureStart();
        for (double temperature : temperatures) {
            if (temperature <= previousTemp) {
                throw new RuntimeException(
                        String.format("Received temperatures are non-increasing: %s <= %s",
                                temperature, previousTemp)
                );
            }
            previousTemp = temperature;
        }
    }

    // A fault status and a severe log entry are always written together.
    private void logError(String errorMessage) {
        setStatus(new BStatusString(errorMessage, BStatus.fault));
        LOGGER.severe(errorMessage);
    }

    // Any property edit on a running station revalidates the configuration, so the status slot
    // always reflects the latest settings.
    public void changed(Property property, Context context) {
        // No validation happens while there is no station or it has not started, so loading saved
        // properties does not trigger checks against ords that may not resolve yet.
        if (Objects.isNull(Sys.getStation())) return;

        if (!Sys.isStationStarted()) return;

        //on a running environment
        if (!property.equals(status)) {
            checkConfig();
        }
    }

}
