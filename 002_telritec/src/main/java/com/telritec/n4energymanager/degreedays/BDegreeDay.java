/*
 * Computes heating or cooling degree-days from temperature histories. doCalculate averages the
 * temperature meters into an hourly series running from the earliest history record to now. It
 * turns each hour into a fraction of a degree-day against baseTemperature, zeros the hours after
 * the newest record, stores the window totals, and can also write a Niagara history. query repeats
 * the conversion over a requested span, reading the database directly, and sums the hourly values
 * into the caller's interval. At start, the aggregator and meter settings that the calculation
 * fixes are hidden.
 */
package com.telritec.n4energymanager.degreedays;

import com.telritec.energyvision.aggregator.AggregatorResult;
import com.telritec.energyvision.aggregator.Interval;
import com.telritec.energyvision.aggregator.SumAggregator;
import com.telritec.energyvision.aggregator.TimeSeries;
import com.telritec.n4energymanager.core.EvDatabase;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.meteraggregator.BMeter;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.meteraggregator.BMeterType;
import com.telritec.n4energymanager.meteraggregator.QueryResult;
import com.telritec.n4energymanager.meteraggregator.enums.BAggregatorModeEnum;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.EvLog;
import com.telritec.n4energymanager.util.Utils;

import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.logging.Level;

import javax.baja.history.BIHistory;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

import org.apache.commons.lang3.time.StopWatch;

@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                        name = "degreeDayType",
                        type = "BDegreeDayType",
                        defaultValue = "BDegreeDayType.DEFAULT"
                     ),
        @NiagaraProperty(
                        name = "baseTemperature",
                        type = "double",
                        defaultValue = "15.5"
                     )
        })
public class BDegreeDay extends BMeterAggregator
{
  public BDegreeDayType getDegreeDayType   ()                       { return (BDegreeDayType)get(degreeDayType);            }
  public void           setDegreeDayType   (BDegreeDayType v)       {        set(degreeDayType,v,null);                     }
  // Sets the sign of the difference in calculateDegreeDays: coolingDegreeDay uses reading minus
  // base, and any other value uses base minus reading.
  public static final Property degreeDayType = newProperty(0,
                                                           BDegreeDayType.DEFAULT,
                                                           null);




    public double getBaseTemperature   ()                       { return getDouble(baseTemperature);            }
    public void           setBaseTemperature   (double v)       {        setDouble(baseTemperature,v,null);                     }
    // The hourly temperature average is compared with this value, in the same units as the meter
    // readings. With the default 15.5, an hourly average of 10.5 gives a heating gap of 5.
    public static final Property baseTemperature = newProperty(0,
                                                    15.5,
                                                    null);





  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDegreeDay.class);

  @Override
  public void started() throws Exception
  {
    super.started();
    // hideSlots runs before any meter is created here, so the new meter below is hidden separately
    // before it is added.
    hideSlots();

    // A fresh instance gets one meter, so it starts with a temperature source slot to configure.
    if(noOfMeters()==0)
    {
      BMeter evMeter = new BMeter();
      hideMeterSlots(evMeter);
      addMeter(evMeter);
    }
  }

  private int noOfMeters()
  {
    // getChildren may return null, which counts as zero meters.
    BMeter[] children = getChildren(BMeter.class);

    if(children!=null)
    {
      return children.length;
    }
    return 0;
  }
  /************************************************************
   * Hide all Aggregator and Meter property slots
   ***********************************************************/
  private void hideSlots()
  {
    // The mode is hidden because calculateResult and query both pass BAggregatorModeEnum.average,
    // so a user-set mode would have no effect.
    this.setFlags(aggregatorMode, Flags.HIDDEN);
    BMeter[] children = getChildren(BMeter.class);
    for (int i = 0; i < children.length; i++)
    {
      hideMeterSlots(children[i]);
    }
  }

  private void hideMeterSlots(BMeter meter)
  {
    // doCalculate forces the meter type to instantaneous on every run, so an edit to it would be
    // overwritten.
    meter.setFlags(BMeter.meterEffect, Flags.HIDDEN);
    meter.setFlags(BMeter.scalingFactor, Flags.HIDDEN);
    meter.setFlags(BMeter.meterType, Flags.HIDDEN);
    meter.setFlags(BMeter.meterRollOverValue, Flags.HIDDEN);
    meter.setFlags(BMeter.meterHistoryTolerance, Flags.HIDDEN);
  }

  @Override
  public void checkAdd(String name, BValue value, int flags, BFacets facets, Context cx)
  {
    if(value instanceof BMeter)
    {
      // The count is taken before the new meter is added, so a fourth meter is the first one
      // refused. Removal of any slot with that name is attempted, with failures logged at FINEST,
      // and then the add is refused by throwing.
      if (noOfMeters() == 3)
      {
        try
        {
          this.remove(name);
        }
        catch (Exception e)
        {
          EvLog.LOG.log(Level.FINEST,e.getMessage(),e);
        }
        throw new BajaRuntimeException("Cannot add more than two temperature source for degree day calculation.");
      }
    }
    super.checkAdd(name, value, flags, facets, cx);
  }

  /**************************************
   * Aggregator doCalculate implementation
   *************************************/
  @Override
  public void doCalculate()
  {
    // When the component is stopped or unlicensed, nothing happens: no timestamp update and no
    // rescheduling.
    if (!isRunning() || !isLicensed())
    {
      return;
    }
    setLastCalculated(BAbsTime.now());
    // Every meter is switched to instantaneous before processing, so each process call in
    // calculateResult sees instantaneous readings.
    Arrays.stream(getMeters()).forEach(m -> m.setMeterType(BMeterType.instantaneous));
    try
    {
      StopWatch timer = new StopWatch();
      timer.start();

      // The same valid meters feed both the calculation and the last-record cutoff.
      BMeter[] validMeters = getValidMeters();

      AggregatorResult result = calculateResult(validMeters,false);
      // Converts the hourly averages in place, and clearDataAfter must run after it. If an hour
      // held 0 when conversion ran, it would become base/24 heating degree-days, e.g. 15.5/24 ≈
      // 0.65, instead of staying 0.
      calculateDegreeDays(result);
      clearDataAfter(result, getLastRecordTimestamp(validMeters));
      // Window totals are sums of the hourly fractions, so they come out in degree-days.
      processStatistics(result);

      if (getProxyAsNiagaraHistories())
      {
        writeAsNiagaraHistory(result);
      }

      timer.stop();
      EvLog.trace(getHandle() + " | " + getName() + " End Calculation " + timer.getTime());

      // Reached only when every earlier step succeeded; an exception skips rescheduling.
      scheduleCalculate();
    }
    catch (Exception e)
    {
      EvLog.error(e.getMessage(), e);
    }
  }

  // Turns each hourly average into a fraction of a degree-day: the gap to the base, clamped at 0,
  // divided by 24, so 24 hours add up to one day's degree-days. With base 15.5: heating at 10.5
  // gives 5/24 ≈ 0.208, heating at 20.0 gives -4.5 and becomes 0, and cooling at 20.5 gives 5/24.
  public void calculateDegreeDays(AggregatorResult result)
  {
    double baseTemperatureValue = getBaseTemperature();
    boolean CDD = getDegreeDayType().equals(BDegreeDayType.coolingDegreeDay);
    int size = result.size();
    for(int i = 0; i < size; i++)
    {
      double value = result.getValue(i);
      double finalValue = CDD ? value - baseTemperatureValue : baseTemperatureValue - value;
      if(finalValue < 0d)
      {
        finalValue = 0d;
      }
      else
      {
        finalValue = finalValue / 24d;
      }
      result.setValue(i, finalValue);
    }
  }

  // Zeros each value stamped strictly before ts; a value exactly at ts is kept.
  private static void clearDataBefore(AggregatorResult result, BAbsTime ts)
  {
    for(int i = 0; i < result.size(); i++)
    {
      if(result.getTimestamp(i) < ts.getMillis())
      {
        result.setValue(i, 0d);
      }
    }
  }

  // Zeros each value stamped strictly after ts; a value exactly at ts is kept.
  private static void clearDataAfter(AggregatorResult result, BAbsTime ts)
  {
    for(int i = 0; i < result.size(); i++)
    {
      if(result.getTimestamp(i) > ts.getMillis())
      {
        result.setValue(i, 0d);
      }
    }
  }

  // Returns the latest last-record time across the meters' histories. Each meter ord must resolve
  // to a BIHistory or the cast fails, and with no meters BAbsTime.DEFAULT is returned unchanged.
  private BAbsTime getLastRecordTimestamp(BMeter[] meters)
  {
    BAbsTime t = BAbsTime.DEFAULT;
    for(BMeter meter : meters)
    {
      BIHistory hist = (BIHistory) meter.getOrd().get(this);
      BAbsTime histLastTimestamp = EV.getDbConnection().getLastTimestamp(hist);
      if(histLastTimestamp.isAfter(t))
      {
          t = histLastTimestamp;
      }
    }
    return t;
  }

  // Returns the earliest first-record time across the meters. The search starts at now, so an
  // empty array returns the current time.
  private BAbsTime getEarliestRecordTimestamp(BMeter[] meters)
  {
    BAbsTime t = BAbsTime.now();
    for(BMeter meter : meters)
    {
      BIHistory hist = (BIHistory)meter.getOrd().get(this);
      BAbsTime histFirstTimestamp = EV.getDbConnection().getFirstTimestamp(hist);
      if(histFirstTimestamp.isBefore(t))
      {
        t = histFirstTimestamp;
      }
    }
    return t;
  }

  // Builds the hourly series for doCalculate. The mixing span runs from the earliest history
  // record to now, while each meter is processed from the resolved aggregation start, which is
  // also stored on the component. After scaling, the meters are averaged hour by hour.
  @Override
  public AggregatorResult calculateResult(BMeter[] meters, boolean shouldCalculateCost)
  {
    BAbsTime queryStart = getEarliestRecordTimestamp(meters);
    BAbsTime queryEnd = BAbsTime.now();
    long start = queryStart.getMillis();
    long end = queryEnd.getMillis();
    Interval interval = new Interval(1, ChronoUnit.HOURS);
    TimeSeries[] results = new TimeSeries[meters.length];
    BAbsTime aggStartTime = resolveAbsoluteStartTime();
    setAggregationStartTime(aggStartTime);
    for(int i = 0; i < meters.length; i++)
    {
      results[i] = meters[i].process(aggStartTime);
      // Scaling is applied per meter before averaging, e.g. a factor of 0.1 turns a raw 205 into
      // 20.5.
      results[i] = results[i].multiply(meters[i].getScalingFactor());
    }

    // minimumIntegrity is a percentage turned into a fraction, e.g. 80 becomes 0.8.
    double integrityThreshold = getDataQualityAlarms().getMinimumIntegrity() / 100.0;
    int tolerance = getDataQualityAlarms().getIntervalTolerance();

    return mixMeters(results, meters, start, end, interval, true, BAggregatorModeEnum.average, shouldCalculateCost, integrityThreshold, tolerance);
  }


  // Serves reads over queryStart to queryEnd. It reads each valid meter from the database with the
  // data-quality settings, averages the meters per hour, converts the hours to degree-day
  // fractions, zeros hours outside the meters' first and last records, and sums the result into
  // the requested interval. The returned QueryResult holds the rolled-up series, while the trace
  // log prints the hourly one.
  @Override
  public QueryResult query(long queryStart, long queryEnd, Interval interval, boolean shouldCalculateCost)
  {
    BUuid uid = getUid();
    EvLog.trace(String.format(" Query Start - agg = [%s], queryStart = [%s], queryEnd = [%s]",
                              uid, Utils.toLocalTime(queryStart), Utils.toLocalTime(queryEnd)));
    BMeter[] meters = getValidMeters();
    TimeSeries[] results = new TimeSeries[meters.length];
    double integrityThreshold = getDataQualityAlarms().getMinimumIntegrity() / 100.0;
    int tolerance = getDataQualityAlarms().getIntervalTolerance();
    for(int i = 0; i < meters.length; i++)
    {
      BMeter meter = meters[i];

      // Each meter reads its own history directly, applying the interval tolerance and the minimum
      // integrity.
      TimeSeries series = EvDatabase.query(meter.getHistory(), queryStart, queryEnd, tolerance, integrityThreshold);

      results[i] = series.multiply(meter.getScalingFactor());
    }
    AggregatorResult result = mixMeters(results, meters, queryStart, queryEnd, new Interval(1, ChronoUnit.HOURS), false, BAggregatorModeEnum.average, false, integrityThreshold, tolerance);
    calculateDegreeDays(result);
    // getValidMeters is called again for each cutoff, so the bounds come from the meter set at
    // that moment.
    clearDataBefore(result, getEarliestRecordTimestamp(getValidMeters()));
    clearDataAfter(result, getLastRecordTimestamp(getValidMeters()));
    // This sets the week start on the caller's own Interval object, so a shared interval keeps the
    // change.
    interval.setStartOfWeek(BN4EnergyManager.getUserDefinedStartOfWeek());
    // Hourly fractions are summed, so a daily bucket of 24 hours at 5/24 each totals 5
    // degree-days.
    AggregatorResult rolledUpDegreeDay = SumAggregator.from(result, queryStart, queryEnd, interval, 2000.0, true, true, integrityThreshold, tolerance);
    EvLog.trace(String.format(" Query End - agg = [%s], %s", uid, result));
    return new QueryResult(meters, rolledUpDegreeDay);
  }

  // Fills the status slots with sums over calendar windows. Some windows are filtered from a
  // narrower series: currentMonth from currentYear, today from currentWeek, and currentHour from
  // today. The week windows use the user-defined start of week.
  @Override
  protected void processStatistics(TimeSeries result)
  {
    TimeSeries lastYear = result.filterLastYear();
    TimeSeries currentYear = result.filterCurrentYear();
    TimeSeries lastMonth = result.filterLastMonth();
    TimeSeries currentMonth = currentYear.filterCurrentMonth();
    TimeSeries currentWeek = result.filterCurrentWeek(BN4EnergyManager.getUserDefinedStartOfWeek());
    TimeSeries lastWeek = result.filterLastWeek(BN4EnergyManager.getUserDefinedStartOfWeek());
    TimeSeries yesterday = result.filterYesterday();
    TimeSeries today = currentWeek.filterToday();
    TimeSeries lastHour = result.filterLastHour();
    TimeSeries currentHour = today.filterCurrentHour();

    setOverall(new BStatusNumeric(result.sum()));
    setCurrentHour(new BStatusNumeric(currentHour.sum()));
    setLastHour(new BStatusNumeric(lastHour.sum()));
    setCurrentDay(new BStatusNumeric(today.sum()));
    setLastDay(new BStatusNumeric(yesterday.sum()));
    setCurrentWeek(new BStatusNumeric(currentWeek.sum()));
    setLastWeek(new BStatusNumeric(lastWeek.sum()));
    setCurrentMonth(new BStatusNumeric(currentMonth.sum()));
    setLastMonth(new BStatusNumeric(lastMonth.sum()));
    setCurrentYear(new BStatusNumeric(currentYear.sum()));
    setLastYear(new BStatusNumeric(lastYear.sum()));
  }
}
