/*
 * Fits a straight-line model of energy against degree-days, once for heating and once for cooling.
 * Four ords name the energy and degree-day aggregators. The calculate action is queued on the
 * energy manager's aggregator worker pool, where doCalculate recalculates each configured
 * aggregator and then runs the model. runModel queries each pair as daily sums over timeRange,
 * trains a least-squares regression, and returns slope, intercept, R-squared and point pairs as
 * JSON. A pair that is unset, all zero or fails to train gets an error object instead.
 */
package com.telritec.n4energymanager.degreedays;

import com.telritec.energyvision.aggregator.AggregatorResult;
import com.telritec.energyvision.aggregator.Interval;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.util.EvLog;
import com.github.lwhite1.tablesaw.api.NumericColumn;
import com.github.lwhite1.tablesaw.api.ml.regression.LeastSquares;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.time.temporal.ChronoUnit;

import javax.baja.naming.BOrd;
import javax.baja.naming.NullOrdException;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

@NiagaraType
@NiagaraProperties({
                   @NiagaraProperty(name = "heatingDegreeDay", type = "BOrd", defaultValue = "BOrd.DEFAULT"),
                   @NiagaraProperty(name = "heatingEnergy", type = "BOrd", defaultValue = "BOrd.DEFAULT"),
                   @NiagaraProperty(name = "coolingDegreeDay", type = "BOrd", defaultValue = "BOrd.DEFAULT"),
                   @NiagaraProperty(name = "coolingEnergy", type = "BOrd", defaultValue = "BOrd.DEFAULT"),
                   @NiagaraProperty(
                                       name = "energy",
                                       type = "BOrd",
                                       defaultValue = "BOrd.DEFAULT",
                                       flags = Flags.READONLY | Flags.HIDDEN
                   ),
                   @NiagaraProperty(name = "timeRange", type = "BDynamicTimeRange", defaultValue = "BDynamicTimeRange.LAST_YEAR")
                   })
@NiagaraAction(name = "calculate", flags = Flags.ASYNC)
public class BDegreeDayRegression extends BComponent
{
    public BOrd           getHeatingDegreeDay   ()                       { return (BOrd)get(heatingDegreeDay);           }
    public void           setHeatingDegreeDay   (BOrd v)                 {        set(heatingDegreeDay,v,null);          }
    public static final Property heatingDegreeDay
                                          = newProperty(0,
                                                        BOrd.DEFAULT,
                                                        null);

    public BOrd           getHeatingEnergy	   ()                       { return (BOrd)get(heatingEnergy);              }
    public void           setHeatingEnergy	   (BOrd v)                 {        set(heatingEnergy,v,null);             }
    public static final Property heatingEnergy
                                          = newProperty(0,
                                                        BOrd.DEFAULT,
                                                        null);

    public BOrd           getCoolingDegreeDay   ()                       { return (BOrd)get(coolingDegreeDay);           }
    public void           setCoolingDegreeDay   (BOrd v)                 {        set(coolingDegreeDay,v,null);          }
    public static final Property coolingDegreeDay
                                          = newProperty(0,
                                                        BOrd.DEFAULT,
                                                        null);

    public BOrd           getCoolingEnergy	   ()                       { return (BOrd)get(coolingEnergy);              }
    public void           setCoolingEnergy	   (BOrd v)                 {        set(coolingEnergy,v,null);             }
    public static final Property coolingEnergy
                                          = newProperty(0,
                                                        BOrd.DEFAULT,
                                                        null);

    public BOrd           getEnergy           ()                       { return (BOrd)get(energy);         }
    public void           setEnergy           (BOrd v)                 {        set(energy,v,null);        }
    public static final Property energy
                                          = newProperty(Flags.READONLY|Flags.HIDDEN,
                                                        BOrd.DEFAULT,
                                                        null);

    public BDynamicTimeRange getTimeRange     ()                     { return (BDynamicTimeRange)get(timeRange);    }
    public void              setTimeRange     (BDynamicTimeRange v)  {        set(timeRange,v,null);            }
    // Resolved against one current time for both models, so heating and cooling cover the same
    // window.
    public static final Property timeRange
                                          = newProperty(0, BDynamicTimeRange.LAST_YEAR,
                                                        null);


    public void calculate()                     { invoke(calculate, null, null);               }
    // Flagged ASYNC, so invocation goes through post, which hands it to the worker pool.
    public static final Action calculate    = newAction(Flags.ASYNC, null);

    @Override public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BDegreeDayRegression.class);

    // Daily buckets for the regression. This single instance is passed to every query, and
    // BDegreeDay.query sets its start of week, so that change persists on the shared object.
    public static final Interval ROLLUP_INTERVAL = new Interval(1, ChronoUnit.DAYS);
    private static final String HEATING_DEGREE_DAY = "Heating Degree Day";
    private static final String COOLING_DEGREE_DAY = "Cooling Degree Day";

    // Aggregators are recalculated before runModel so the model reads their newest results. The
    // JSON that runModel returns is dropped here; getData runs the model again when asked.
    public void doCalculate()
    {
        tryCalculate(getHeatingEnergy());
        tryCalculate(getHeatingDegreeDay());
        tryCalculate(getCoolingEnergy());
        tryCalculate(getCoolingDegreeDay());
        runModel();
    }

    // Resolving an unset ord raises NullOrdException, which is skipped so the other aggregators
    // still run. Any other failure, such as an ord resolving to something that is not a
    // BMeterAggregator, propagates and stops doCalculate before runModel.
    private void tryCalculate(BOrd aggOrd, BStation base)
    {
        try
        {
            ((BMeterAggregator)aggOrd.get(base)).doCalculate();
        }
        catch(NullOrdException e)
        {
            // an unset ord is skipped
        }
    }

    private void tryCalculate(BOrd aggOrd)
    {
        tryCalculate(aggOrd, Sys.getStation());
    }

    // The result's data array holds the heating model first and the cooling model second. Any
    // exception is logged and yields null, so getData callers must handle null.
    public JSONObject runModel()
    {
        try
        {
            BStation station = Sys.getStation();
            BAbsTime currentTime = BAbsTime.now();
            JSONObject heatingModel = processModel(getHeatingEnergy(), getHeatingDegreeDay(), HEATING_DEGREE_DAY, currentTime, station);
            JSONObject coolingModel = processModel(getCoolingEnergy(), getCoolingDegreeDay(), COOLING_DEGREE_DAY, currentTime, station);

            return new JSONObject().put("data", new JSONArray().put(heatingModel).put(coolingModel));
        } catch (Exception e)
        {
            EvLog.error("Failed to run model:", e);
            return null;
        }
    }

    private JSONObject processModel(BOrd aggOrd, BOrd ddOrd, String name, BAbsTime time, BStation station)
    {
        // Both ords must be set; otherwise an error object carrying the energy ord is returned.
        if(aggOrd.isNull() || ddOrd.isNull()) return createErrorJsonObject(name, name + " not configured", aggOrd.encodeToString());
        BMeterAggregator agg = (BMeterAggregator) aggOrd.get(station);
        BMeterAggregator dd = (BMeterAggregator) ddOrd.get(station);
        String units = agg.getUnits();
        AggregatorResult aggResult = getResult(agg, time);
        AggregatorResult ddResult = getResult(dd, time);

        // A series holding only zeros gives nothing to regress, so an error object is returned;
        // for a name other than the two constants, the message is empty.
        if(aggResult.containsOnlyZeros() || ddResult.containsOnlyZeros())
        {
            String msg = "";
            if(name.equalsIgnoreCase(HEATING_DEGREE_DAY)) msg = "No Heating Degree Days";
            else if(name.equalsIgnoreCase(COOLING_DEGREE_DAY)) msg = "No Cooling Degree Days";

            return createErrorJsonObject(name, msg, aggOrd.encodeToString());
        }

        LeastSquares model;
        try
        {
            // Energy is the dependent variable and degree-days the single predictor. So slope is
            // energy per degree-day and intercept is energy at zero degree-days, e.g. days fitting
            // 100 + 12 × dd give slope 12 and intercept 100.
            model = LeastSquares.train(aggResult.getValues(), new NumericColumn[]{ ddResult.getValues() });
        }
        catch (Exception e)
        {
            EvLog.error("Failed to train model:", e);
            return createErrorJsonObject(name, "Failed to train model", aggOrd.toString());
        }
        JSONArray points = new JSONArray();
        EvLog.trace(name + " vs kwh model");
        EvLog.trace(model.toString());
        // Points pair the two series by index, so both daily series must share the same buckets,
        // and the degree-day series needs at least as many entries. Timestamps come from the
        // energy series.
        for (int i = 0; i < aggResult.size(); i++)
        {
            points.put(new JSONObject()
                                      .put("x", ddResult.getValue(i))
                                      .put("y", aggResult.getValue(i))
                                      .put("ts", BAbsTime.make(aggResult.getTimestamp(i)).encodeToString()));
        }
        // A non-finite R-squared, such as NaN, is reported as 0.
        double rSquared = model.RSquared();
        return new JSONObject().put("intercept", model.intercept())
                .put("unit", units)
                .put("slope", model.coefficients()[0])
                .put("points", points)
                .put("name", name)
                .put("yAxisOrd", aggOrd.encodeToString())
                .put("RSquared", Double.isFinite(rSquared) ? rSquared : 0);
    }

    // Carries the same keys as a successful model plus msg, with zero numbers and no points, so
    // readers can treat both shapes alike.
    private JSONObject createErrorJsonObject(String name, String errMsg, String aggOrd)
    {
        return new JSONObject().put("msg", errMsg)
                .put("intercept", 0)
                .put("unit", "")
                .put("slope", 0)
                .put("points", new JSONArray())
                .put("name", name)
                .put("yAxisOrd", aggOrd)
                .put("RSquared", 0);
    }

    public JSONObject getData()
    {
        return runModel();
    }

    // The time range is resolved against the given time, so both aggregators of a pair get the
    // same start and end; cost calculation is off.
    private AggregatorResult getResult(BMeterAggregator agg, BAbsTime currentTime)
    {
        BAbsTime startTime = getTimeRange().getStartTime(currentTime);
        BAbsTime endTime = getTimeRange().getEndTime(currentTime);
        return agg.query(startTime.getMillis(), endTime.getMillis(), ROLLUP_INTERVAL, false).getSeries();
    }

    // Handles only the calculate action, which is queued on the worker pool of the energy manager
    // service and throws when no service is present. The returned future is null, so the invoker
    // cannot wait for completion, and other actions are not run by this override.
    @Override
    public IFuture post(Action action, BValue argument, Context cx)
    {
        IFuture future = null;
        Invocation inv = new Invocation(this, action, argument, cx);
        if (action.equals(calculate))
        {
            if(!BN4EnergyManager.get().isPresent())
            {
                throw new RuntimeException("Can not find ev service ");
            }
            BN4EnergyManager.get().get().getAggregatorWorkerPool().post(inv);
        }
        return future;
    }

    // Loaded once from the module's icon folder and shared by all instances.
    public static final BIcon icon = BIcon.make("module://n4EnergyManager/com/telritec/n4energymanager/icons/regressionAnalysisIcon.png");
    @Override public BIcon getIcon() { return icon; }
}
