/*
 * Periodically combines the histories of child meter components into one series per aggregator,
 * and publishes totals or averages for the current and previous hour, day, week, month and year,
 * with optional cost and custom-period figures. A calculate action is handed to the manager
 * service's worker pool. doCalculate checks licence and enablement, collects the meters whose ords
 * resolve to histories, and passes them to calculateResult, which processes each meter from the
 * configured start time and hands the series to mixMeters. mixMeters buckets each meter with a
 * sum, average or delta aggregator, mixes the meters, then applies the normaliser, optional
 * randomisation and cost, and rolls finer buckets back up. doCalculate then rolls the result up to
 * one hour, fills the statistic slots, optionally writes a platform history, applies tariff or
 * flat-rate cost and reschedules itself. Status text is assembled from two message fields that the
 * tariff and event schedule checks share.
 */
package com.telritec.n4energymanager.meteraggregator;

import com.telritec.energyvision.aggregator.AggregatorResult;
import com.telritec.energyvision.aggregator.AvgAggregator;
import com.telritec.energyvision.aggregator.DeltaAvgAggregator;
import com.telritec.energyvision.aggregator.DeltaSumAggregator;
import com.telritec.energyvision.aggregator.IntegritySeries;
import com.telritec.energyvision.aggregator.Interval;
import com.telritec.energyvision.aggregator.SumAggregator;
import com.telritec.energyvision.aggregator.TimeSeries;
import com.telritec.n4energymanager.core.EvDatabase;
import com.telritec.n4energymanager.license.BFeatureName;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.license.MeterMetrics;
import com.telritec.n4energymanager.license.ProductName;
import com.telritec.n4energymanager.meteraggregator.alarms.AggregatorAlarmSupport;
import com.telritec.n4energymanager.meteraggregator.alarms.BAlarmSourceInfo;
import com.telritec.n4energymanager.meteraggregator.enums.BAggregatorModeEnum;
import com.telritec.n4energymanager.meteraggregator.normalisation.BNormaliseAdd;
import com.telritec.n4energymanager.meteraggregator.normalisation.BNormaliseAggregator;
import com.telritec.n4energymanager.meteraggregator.normalisation.BNormaliseDivide;
import com.telritec.n4energymanager.meteraggregator.normalisation.BNormaliseDivideAggregator;
import com.telritec.n4energymanager.meteraggregator.normalisation.BNormaliseFunction;
import com.telritec.n4energymanager.meteraggregator.normalisation.BNormaliseMultiply;
import com.telritec.n4energymanager.meteraggregator.normalisation.BNormaliseMultiplyAggregator;
import com.telritec.n4energymanager.meteraggregator.normalisation.BNormaliseScalar;
import com.telritec.n4energymanager.meteraggregator.normalisation.BNormaliseSubtract;
import com.telritec.n4energymanager.meteraggregator.normalisation.BNormaliser;
import com.telritec.n4energymanager.meteraggregator.period.BCustomPeriod;
import com.telritec.n4energymanager.meteraggregator.period.BUserDefinedTimePeriods;
import com.telritec.n4energymanager.site.BSite;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.EvLog;
import com.telritec.n4energymanager.util.Utils;
import com.github.lwhite1.tablesaw.api.FloatColumn;
import com.google.common.base.Suppliers;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.gx.BColor;
import javax.baja.history.BCapacity;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BEnumSchedule;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.util.BUuid;
import javax.baja.util.ICoalesceable;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Declares the aggregator's slots: configuration inputs, read-only result slots that each
 * calculation rewrites, nested alarm, normaliser, period and cost components, and three
 * asynchronous actions.
 */
@NiagaraType
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
@NiagaraProperties({
  // The icon is transient and starts as the not-licensed icon, so after a restart it keeps that
  // icon until updateExceededStatus picks one from the meter-limit check.
  @NiagaraProperty(
    name = "icon",
    type = "BIcon",
    defaultValue = "NOT_LICENSED_ICON",
    flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN
  ),
  @NiagaraProperty(
    name = "numberOfInputMeters",
    type = "int",
    defaultValue = "0",
    flags = Flags.READONLY | Flags.SUMMARY,
    facets = @Facet("BFacets.makeInt(1, MAX_METER_PER_AGGREGATOR)")
  ),
  @NiagaraProperty(
    name = "status",
    type = "BStatus",
    defaultValue = "BStatus.ok",
    flags = Flags.READONLY | Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "exceededMeterLimit",
    type = "boolean",
    defaultValue = "false",
    flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN
  ),
  @NiagaraProperty(
    name = "units",
    type = "String",
    defaultValue = "",
    flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
  ),
  @NiagaraProperty(
    name = "enabled",
    type = "boolean",
    defaultValue = "true",
    flags = Flags.SUMMARY | Flags.DEFAULT_ON_CLONE
  ),
  @NiagaraProperty(
    name = "aggregatorMode",
    type = "BAggregatorModeEnum",
    defaultValue = "BAggregatorModeEnum.DEFAULT",
    flags = Flags.SUMMARY
  ),
  @NiagaraProperty(
    name = "calculateInterval",
    type = "BEnum",
    defaultValue = "BDynamicEnum.make(DEFAULT_IDX, CALCULATE_INTERVAL_RANGE)"
  ),
  @NiagaraProperty(
    name = "computeTimeWindow",
    type = "BEnum",
    defaultValue = "BDynamicEnum.make(DEFAULT_IDX, COMPUTE_TIME_WINDOW_RANGE)",
    flags = Flags.HIDDEN
  ),
  @NiagaraProperty(
    name = "color",
    type = "BColor",
    defaultValue = "BColor.lightGreen"
  ),
  @NiagaraProperty(
    name = "lastCalculated",
    type = "BAbsTime",
    defaultValue = "BAbsTime.DEFAULT",
    flags = Flags.READONLY | Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "calculationDuration",
    type = "BRelTime",
    defaultValue = "BRelTime.DEFAULT",
    flags = Flags.READONLY | Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "aggregationStartTime",
    type = "BAbsTime",
    defaultValue = "BAbsTime.DEFAULT",
    flags = Flags.READONLY | Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "uid",
    type = "BUuid",
    defaultValue = "BUuid.DEFAULT",
    flags = Flags.READONLY | Flags.DEFAULT_ON_CLONE
  ),
  @NiagaraProperty(
    name = "facets",
    type = "BFacets",
    defaultValue = "BFacets.DEFAULT"
  ),
  @NiagaraProperty(
    name = "eventSchedule",
    type = "BOrd",
    defaultValue = "BOrd.DEFAULT",
    flags = Flags.SUMMARY
  ),
  @NiagaraProperty(
    name = "tariffSchedule",
    type = "BOrd",
    defaultValue = "BOrd.DEFAULT",
    flags = Flags.SUMMARY
  ),
  @NiagaraProperty(
    name = "statusText",
    type = "String",
    defaultValue = "\"\"",
    flags = Flags.READONLY | Flags.SUMMARY,
    facets = {
      @Facet("BFacets.make(BFacets.MULTI_LINE,BBoolean.TRUE)"),
      @Facet("BFacets.make(BFacets.FIELD_WIDTH,80)"),
      @Facet("BFacets.make(\"LINES\", 2)"),
      @Facet("BFacets.make(BFacets.FIELD_EDITOR, \"n4EnergyManager:MultilineStringFE\")")
    }
  ),
  @NiagaraProperty(
    name = "overall",
    type = "BStatusNumeric",
    defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
    flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
  ),
  @NiagaraProperty(
    name = "currentHour",
    type = "BStatusNumeric",
    defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
    flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
  ),
  @NiagaraProperty(
    name = "lastHour",
    type = "BStatusNumeric",
    defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
    flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
  ),
  @NiagaraProperty(
    name = "currentDay",
    type = "BStatusNumeric",
    defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
    flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
  ),
  @NiagaraProperty(
    name = "lastDay",
    type = "BStatusNumeric",
    defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
    flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
  ),
  @NiagaraProperty(
    name = "currentWeek",
    type = "BStatusNumeric",
    defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
    flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
  ),
  @NiagaraProperty(
    name = "lastWeek",
    type = "BStatusNumeric",
    defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
    flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
  ),
  @NiagaraProperty(
    name = "currentMonth",
    type = "BStatusNumeric",
    defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
    flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
  ),
  @NiagaraProperty(
    name = "lastMonth",
    type = "BStatusNumeric",
    defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
    flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
  ),
  @NiagaraProperty(
    name = "currentYear",
    type = "BStatusNumeric",
    defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
    flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
  ),
  @NiagaraProperty(
    name = "lastYear",
    type = "BStatusNumeric",
    defaultValue = "new BStatusNumeric(0.0, BStatus.nullStatus)",
    flags = Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR
  ),
  @NiagaraProperty(
    name = "dataQualityAlarms",
    type = "BAlarmSourceInfo",
    defaultValue = "new BAlarmSourceInfo()",
    flags = Flags.OPERATOR
  ),
  @NiagaraProperty(
    name = "firstTimeStamp",
    type = "BAbsTime",
    defaultValue = "BAbsTime.make(0)",
    flags = Flags.READONLY | Flags.HIDDEN
  ),
  @NiagaraProperty(
    name = "lastTimeStamp",
    type = "BAbsTime",
    defaultValue = "BAbsTime.make(0)",
    flags = Flags.READONLY | Flags.HIDDEN
  ),
  @NiagaraProperty(
    name = "normaliser",
    type = "BNormaliser",
    defaultValue = "new BNormaliser()"
  ),
  @NiagaraProperty(
    name = "customTimePeriods",
    type = "BUserDefinedTimePeriods",
    defaultValue = "new BUserDefinedTimePeriods()",
    flags = Flags.SUMMARY
  ),
  @NiagaraProperty(
    name = "machineLearning",
    type = "BMachineLearning",
    defaultValue = "new BMachineLearning()",
    flags = Flags.READONLY | Flags.SUMMARY
  ),
  @NiagaraProperty(
    name = "costComponent",
    type = "BCostComponent",
    defaultValue = "new BCostComponent()",
    flags = Flags.READONLY | Flags.SUMMARY
  )
})
@NiagaraActions({
  // calculate and addMeters run asynchronously and are not audited; the addMeters argument is the
  // number of new meters, limited by its facet to the range 1 to MAX_METER_PER_AGGREGATOR.
  @NiagaraAction(
    name = "calculate",
    flags = Flags.ASYNC | Flags.NO_AUDIT
  ),
  @NiagaraAction(
    name = "addMeters",
    parameterType = "BInteger",
    defaultValue = "BInteger.make(1)",
    flags = Flags.ASYNC | Flags.NO_AUDIT,
    facets = @Facet("BFacets.makeInt(1, MAX_METER_PER_AGGREGATOR)")
  ),
  @NiagaraAction(
    name = "updateScalingFactors",
    flags = Flags.HIDDEN | Flags.ASYNC | Flags.NO_AUDIT
  )
})
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
public class BMeterAggregator extends BComponent implements MeterAggregator, ICoalesceable, BIAlarmSource
{
  // Upper bound on child meters, used in the numberOfInputMeters and addMeters facets and enforced
  // by doAddMeters before it creates any meter.
  private static final int MAX_METER_PER_AGGREGATOR = 150;

  //region BIcon Management
  
  public static final BIcon LICENSED_ICON = BIcon.make("module://n4EnergyManager/com/telritec/n4energymanager/icons/clockHistory.png");
  // Shown while the meter limit is exceeded and as the default before the first check;
  // updateExceededStatus switches to LICENSED_ICON once the limit is respected.
  public static final BIcon NOT_LICENSED_ICON = BIcon.make("module://n4EnergyManager/com/telritec/n4energymanager/icons/clockHistoryStar.png");
  
  //endregion BIcon Management

  public static final int DEFAULT_IDX = 0;
  // Choice lists for the two dynamic-enum properties, built from AggregatorCalculateInterval and
  // AggregatorStartTime; both properties start at ordinal DEFAULT_IDX within these ranges.
  public static final BEnumRange CALCULATE_INTERVAL_RANGE = BEnumRange.make(AggregatorCalculateInterval.getEnumRange(false));
  // resolveCalculateTimeWindow compares the selected label from this range with the
  // inherit-from-service label to decide whether the static service default applies.
  public static final BEnumRange COMPUTE_TIME_WINDOW_RANGE = BEnumRange.make(AggregatorStartTime.getEnumRange(false));

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "icon"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code icon} property.
   * @see #getIcon
   * @see #setIcon
   */
  public static final Property icon = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, BMeterAggregator.NOT_LICENSED_ICON,null);
  public BIcon getIcon() { return (BIcon)get(icon); }
  public void setIcon(BIcon v) { set(icon,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "numberOfInputMeters"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code numberOfInputMeters} property.
   * @see #getNumberOfInputMeters
   * @see #setNumberOfInputMeters
   */
  public static final Property numberOfInputMeters = newProperty(Flags.READONLY | Flags.SUMMARY, 0,BFacets.makeInt(1, MAX_METER_PER_AGGREGATOR));
  // Holds the child-meter count as of the last added or removed event after station start;
  // doAddMeters checks requested additions against this stored count.
  public int getNumberOfInputMeters() { return getInt(numberOfInputMeters); }
  public void setNumberOfInputMeters(int v) { setInt(numberOfInputMeters,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "status"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok,null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "exceededMeterLimit"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code exceededMeterLimit} property.
   * @see #getExceededMeterLimit
   * @see #setExceededMeterLimit
   */
  public static final Property exceededMeterLimit = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, false,null);
  // Set by updateExceededStatus; while true, isLicensed returns false and toString shows the limit
  // message instead of the display name.
  public boolean getExceededMeterLimit() { return getBoolean(exceededMeterLimit); }
  public void setExceededMeterLimit(boolean v) { setBoolean(exceededMeterLimit,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "units"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code units} property.
   * @see #getUnits
   * @see #setUnits
   */
  public static final Property units = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, "",null);
  
  @Override
  public String getUnits() { return getString(units); }
  public void setUnits(String v) { setString(units,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "enabled"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code enabled} property.
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(Flags.SUMMARY | Flags.DEFAULT_ON_CLONE, true,null);
  // DEFAULT_ON_CLONE makes a copied aggregator start enabled; changed() starts a calculation as
  // soon as this turns true.
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "aggregatorMode"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code aggregatorMode} property.
   * @see #getAggregatorMode
   * @see #setAggregatorMode
   */
  public static final Property aggregatorMode = newProperty(Flags.SUMMARY, BAggregatorModeEnum.DEFAULT,null);
  // mixMeters tests only for average (otherwise it uses sum aggregators) while processStatistics
  // tests only for totalise (otherwise it uses means), so a mode that is neither gets summed
  // buckets but mean statistics.
  public BAggregatorModeEnum getAggregatorMode() { return (BAggregatorModeEnum)get(aggregatorMode); }
  public void setAggregatorMode(BAggregatorModeEnum v) { set(aggregatorMode,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "calculateInterval"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code calculateInterval} property.
   * @see #getCalculateInterval
   * @see #setCalculateInterval
   */
  public static final Property calculateInterval = newProperty(0, BDynamicEnum.make(DEFAULT_IDX, CALCULATE_INTERVAL_RANGE),null);
  // Its label is resolved by resolveCalculateInterval, and scheduleCalculate converts the label to
  // minutes to time the next run.
  public BEnum getCalculateInterval() { return (BEnum)get(calculateInterval); }
  public void setCalculateInterval(BEnum v) { set(calculateInterval,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "computeTimeWindow"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code computeTimeWindow} property.
   * @see #getComputeTimeWindow
   * @see #setComputeTimeWindow
   */
  public static final Property computeTimeWindow = newProperty(Flags.HIDDEN, BDynamicEnum.make(DEFAULT_IDX, COMPUTE_TIME_WINDOW_RANGE),null);
  // Hidden; its label decides how many months back meter processing starts, through
  // resolveAbsoluteStartTime.
  public BEnum getComputeTimeWindow() { return (BEnum)get(computeTimeWindow); }
  public void setComputeTimeWindow(BEnum v) { set(computeTimeWindow,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "color"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code color} property.
   * @see #getColor
   * @see #setColor
   */
  public static final Property color = newProperty(0, BColor.lightGreen,null);
  public BColor getColor() { return (BColor)get(color); }
  public void setColor(BColor v) { set(color,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "lastCalculated"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code lastCalculated} property.
   * @see #getLastCalculated
   * @see #setLastCalculated
   */
  public static final Property lastCalculated = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.DEFAULT,null);
  // Set only at the end of a successful run, to the moment that run began; calculationDuration
  // holds the time from that start to the end of the run.
  public BAbsTime getLastCalculated() { return (BAbsTime)get(lastCalculated); }
  public void setLastCalculated(BAbsTime v) { set(lastCalculated,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "calculationDuration"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code calculationDuration} property.
   * @see #getCalculationDuration
   * @see #setCalculationDuration
   */
  public static final Property calculationDuration = newProperty(Flags.READONLY | Flags.TRANSIENT, BRelTime.DEFAULT,null);
  public BRelTime getCalculationDuration() { return (BRelTime)get(calculationDuration); }
  public void setCalculationDuration(BRelTime v) { set(calculationDuration,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "aggregationStartTime"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code aggregationStartTime} property.
   * @see #getAggregationStartTime
   * @see #setAggregationStartTime
   */
  public static final Property aggregationStartTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.DEFAULT,null);
  // Written by calculateResult with the resolved window start, which is BAbsTime.DEFAULT when all
  // history is used.
  public BAbsTime getAggregationStartTime() { return (BAbsTime)get(aggregationStartTime); }
  public void setAggregationStartTime(BAbsTime v) { set(aggregationStartTime,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "uid"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code uid} property.
   * @see #getUid
   * @see #setUid
   */
  public static final Property uid = newProperty(Flags.READONLY | Flags.DEFAULT_ON_CLONE, BUuid.DEFAULT,null);
  // Serves as the coalesce key, the identity registered with AggregatorManager and the value of
  // getUuid; initialiseAggregatorManagement assigns a fresh one whenever it is null.
  public BUuid getUid() { return (BUuid)get(uid); }
  public void setUid(BUuid v) { set(uid,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "facets"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code facets} property.
   * @see #getFacets
   * @see #setFacets
   */
  public static final Property facets = newProperty(0, BFacets.DEFAULT,null);
  // Carries the units facet plus the costPerUnit and niagaraHistory entries read by
  // getCostPerUnitPerHour and getProxyAsNiagaraHistories; defaultFacets fills in units and
  // costPerUnit at start.
  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "eventSchedule"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code eventSchedule} property.
   * @see #getEventSchedule
   * @see #setEventSchedule
   */
  public static final Property eventSchedule = newProperty(Flags.SUMMARY, BOrd.DEFAULT,null);
  // Custom periods are computed only when this resolves to an enum schedule whose default output
  // has a non-default range.
  public BOrd getEventSchedule() { return (BOrd)get(eventSchedule); }
  public void setEventSchedule(BOrd v) { set(eventSchedule,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "tariffSchedule"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code tariffSchedule} property.
   * @see #getTariffSchedule
   * @see #setTariffSchedule
   */
  public static final Property tariffSchedule = newProperty(Flags.SUMMARY, BOrd.DEFAULT,null);
  // Time-of-use cost needs this to resolve to a numeric schedule with a non-null default output;
  // otherwise cost falls back to the costPerUnit facet.
  public BOrd getTariffSchedule() { return (BOrd)get(tariffSchedule); }
  public void setTariffSchedule(BOrd v) { set(tariffSchedule,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "statusText"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code statusText} property.
   * @see #getStatusText
   * @see #setStatusText
   */
  public static final Property statusText = newProperty(Flags.READONLY | Flags.SUMMARY, "",
		    BFacets.make(BFacets.make(BFacets.make(BFacets.make(BFacets.MULTI_LINE,BBoolean.TRUE),BFacets.make(BFacets.FIELD_WIDTH,80)),BFacets.make("LINES", 2)),
		            BFacets.make(BFacets.FIELD_EDITOR, "n4EnergyManager:MultilineStringFE")));
  
  // Written by both schedule checks as the event-schedule message, a line separator, then the
  // tariff message, so each check keeps the other's last message visible.
  public String getStatusText() { return getString(statusText); }
  public void setStatusText(String v) { setString(statusText,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "overall"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code overall} property.
   * @see #getOverall
   * @see #setOverall
   */
  public static final Property overall = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus),null);
  
  // This and the ten period slots below are rewritten by processStatistics on each run, with sums
  // in totalise mode and means otherwise.
  public BStatusNumeric getOverall() { return (BStatusNumeric)get(overall); }
  public void setOverall(BStatusNumeric v) { set(overall,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "currentHour"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code currentHour} property.
   * @see #getCurrentHour
   * @see #setCurrentHour
   */
  public static final Property currentHour = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus),null);
  
  public BStatusNumeric getCurrentHour() { return (BStatusNumeric)get(currentHour); }
  public void setCurrentHour(BStatusNumeric v) { set(currentHour,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "lastHour"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code lastHour} property.
   * @see #getLastHour
   * @see #setLastHour
   */
  public static final Property lastHour = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus),null);
  
  public BStatusNumeric getLastHour() { return (BStatusNumeric)get(lastHour); }
  public void setLastHour(BStatusNumeric v) { set(lastHour,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "currentDay"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code currentDay} property.
   * @see #getCurrentDay
   * @see #setCurrentDay
   */
  public static final Property currentDay = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus),null);
  
  public BStatusNumeric getCurrentDay() { return (BStatusNumeric)get(currentDay); }
  public void setCurrentDay(BStatusNumeric v) { set(currentDay,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "lastDay"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code lastDay} property.
   * @see #getLastDay
   * @see #setLastDay
   */
  public static final Property lastDay = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus),null);
  
  public BStatusNumeric getLastDay() { return (BStatusNumeric)get(lastDay); }
  public void setLastDay(BStatusNumeric v) { set(lastDay,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "currentWeek"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code currentWeek} property.
   * @see #getCurrentWeek
   * @see #setCurrentWeek
   */
  public static final Property currentWeek = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus),null);
  
  public BStatusNumeric getCurrentWeek() { return (BStatusNumeric)get(currentWeek); }
  public void setCurrentWeek(BStatusNumeric v) { set(currentWeek,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "lastWeek"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code lastWeek} property.
   * @see #getLastWeek
   * @see #setLastWeek
   */
  public static final Property lastWeek = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus),null);
  
  public BStatusNumeric getLastWeek() { return (BStatusNumeric)get(lastWeek); }
  public void setLastWeek(BStatusNumeric v) { set(lastWeek,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "currentMonth"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code currentMonth} property.
   * @see #getCurrentMonth
   * @see #setCurrentMonth
   */
  public static final Property currentMonth = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus),null);
  
  public BStatusNumeric getCurrentMonth() { return (BStatusNumeric)get(currentMonth); }
  public void setCurrentMonth(BStatusNumeric v) { set(currentMonth,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "lastMonth"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code lastMonth} property.
   * @see #getLastMonth
   * @see #setLastMonth
   */
  public static final Property lastMonth = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus),null);
  
  public BStatusNumeric getLastMonth() { return (BStatusNumeric)get(lastMonth); }
  public void setLastMonth(BStatusNumeric v) { set(lastMonth,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "currentYear"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code currentYear} property.
   * @see #getCurrentYear
   * @see #setCurrentYear
   */
  public static final Property currentYear = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus),null);
  
  public BStatusNumeric getCurrentYear() { return (BStatusNumeric)get(currentYear); }
  public void setCurrentYear(BStatusNumeric v) { set(currentYear,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "lastYear"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code lastYear} property.
   * @see #getLastYear
   * @see #setLastYear
   */
  public static final Property lastYear = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.OPERATOR, new BStatusNumeric(0.0, BStatus.nullStatus),null);
  
  public BStatusNumeric getLastYear() { return (BStatusNumeric)get(lastYear); }
  public void setLastYear(BStatusNumeric v) { set(lastYear,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "dataQualityAlarms"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code dataQualityAlarms} property.
   * @see #getDataQualityAlarms
   * @see #setDataQualityAlarms
   */
  public static final Property dataQualityAlarms = newProperty(Flags.OPERATOR, new BAlarmSourceInfo(),null);
  // Supplies the minimum integrity as a percentage, divided by 100 wherever it is used, and the
  // interval tolerance passed to every aggregator, mix and rollup.
  public BAlarmSourceInfo getDataQualityAlarms() { return (BAlarmSourceInfo)get(dataQualityAlarms); }
  public void setDataQualityAlarms(BAlarmSourceInfo v) { set(dataQualityAlarms,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "firstTimeStamp"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code firstTimeStamp} property.
   * @see #getFirstTimeStamp
   * @see #setFirstTimeStamp
   */
  public static final Property firstTimeStamp = newProperty(Flags.READONLY | Flags.HIDDEN, BAbsTime.make(0),null);
  // This and lastTimeStamp hold the earliest first and latest last timestamp across the meters of
  // the last calculateResult run.
  public BAbsTime getFirstTimeStamp() { return (BAbsTime)get(firstTimeStamp); }
  public void setFirstTimeStamp(BAbsTime v) { set(firstTimeStamp,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "lastTimeStamp"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code lastTimeStamp} property.
   * @see #getLastTimeStamp
   * @see #setLastTimeStamp
   */
  public static final Property lastTimeStamp = newProperty(Flags.READONLY | Flags.HIDDEN, BAbsTime.make(0),null);
  public BAbsTime getLastTimeStamp() { return (BAbsTime)get(lastTimeStamp); }
  public void setLastTimeStamp(BAbsTime v) { set(lastTimeStamp,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "normaliser"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code normaliser} property.
   * @see #getNormaliser
   * @see #setNormaliser
   */
  public static final Property normaliser = newProperty(0, new BNormaliser(),null);
  // Its function children decide the units string, whether a finer working interval is needed and
  // how the mixed values are normalised.
  public BNormaliser getNormaliser() { return (BNormaliser)get(normaliser); }
  public void setNormaliser(BNormaliser v) { set(normaliser,v,null); }

  ////////////////////////////////////////////////////////////////
  // Property "customTimePeriods"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code customTimePeriods} property.
   * @see #getCustomTimePeriods
   * @see #setCustomTimePeriods
   */
  public static final Property customTimePeriods = newProperty(Flags.SUMMARY, new BUserDefinedTimePeriods(),null);
  // Holds BCustomPeriod children and a cost-mode switch that decides whether periods receive
  // energy or cost values.
  public BUserDefinedTimePeriods getCustomTimePeriods() { return (BUserDefinedTimePeriods)get(customTimePeriods); }
  public void setCustomTimePeriods(BUserDefinedTimePeriods v) { set(customTimePeriods,v,null); }

  //region Property "machineLearning"
  
  /**
   * Slot for the {@code machineLearning} property.
   * @see #getMachineLearning
   * @see #setMachineLearning
   */
  public static final Property machineLearning = newProperty(Flags.SUMMARY, new BMachineLearning(),null);
  public BMachineLearning getMachineLearning() { return (BMachineLearning)get(machineLearning); }
  public void setMachineLearning(BMachineLearning v) { set(machineLearning,v,null); }

  //endregion Property "machineLearning"

  ////////////////////////////////////////////////////////////////
  // Action "calculate"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code calculate} action.
   * @see #calculate()
   */
  public static final Action calculate = newAction(Flags.ASYNC | Flags.NO_AUDIT,null);
  // Invoking calculate reaches post, which hands the invocation to the manager service's
  // aggregator worker pool.
  public void calculate() { invoke(calculate,null,null); }

  ////////////////////////////////////////////////////////////////
  // Action "addMeters"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code addMeters} action.
   * @see #addMeters(BInteger parameter)
   */
  public static final Action addMeters = newAction(Flags.ASYNC | Flags.NO_AUDIT,BInteger.make(1),BFacets.makeInt(1, MAX_METER_PER_AGGREGATOR));
  public void addMeters(BInteger parameter) { invoke(addMeters,parameter,null); }

  ////////////////////////////////////////////////////////////////
  // Action "updateScalingFactors"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code updateScalingFactors} action.
   * @see #updateScalingFactors()
   */
  public static final Action updateScalingFactors = newAction(Flags.HIDDEN | Flags.ASYNC | Flags.NO_AUDIT,null);
  // Hidden action handled by doUpdateScalingFactors, which sets each meter's scaling factor from
  // the service's imported table.
  public void updateScalingFactors() { invoke(updateScalingFactors,null,null); }

  ////////////////////////////////////////////////////////////////
  // Property "costComponent"
  ////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code costComponent} property.
   * @see #getCostComponent
   * @see #setCostComponent
   */
  public static final Property costComponent = newProperty(Flags.READONLY | Flags.SUMMARY, new BCostComponent(),null);
  // Receives cost statistics from processCostStatistics; since this frozen slot holds a
  // BCostComponent child, hasCostComponent finds it as long as the slot keeps that type.
  public BCostComponent getCostComponent() { return (BCostComponent)get(costComponent); }
  public void setCostComponent(BCostComponent v) { set(costComponent,v,null); }

  //endregion Property "costComponent"

  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMeterAggregator.class);

  //endregion Type
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  @Override
  public boolean isProxy()
  {
    // The aggregator reports itself as a local computed source: not a proxy, configuration
    // sequence 0 and no history ord for any history type.
    return false;
  }
  
  @Override
  public long getConfigSequence()
  {
    return 0;
  }
  
  @Override
  public String getUuid()
  {
    // String form of the uid slot, so cloned aggregators differ once a new uid is assigned.
    return getUid().toString();
  }
  
  private String getUnitFacet()
  {
    // Units taken from the facets; updateUnits allows for a null result and then treats the series
    // as having no base unit.
    return Utils.getUnits(getFacets(), null);
  }
  
  @Override
  public String getHistoryOrd(String historyType)
  {
    return null;
  }
  
  @Override
  public String toString(Context context)
  {
    // The limit message replaces the display name while the meter limit is exceeded.
    if (getExceededMeterLimit())
    {
      return "License limit exceeded";
    }
    
    return getDisplayName(context);
  }
  
  //helper for meter aggregator rename
  final void meterAggregatorRenamed()
  {
  
  }
  
  // Runs one full calculation. When the component is not running or the licence check fails
  // nothing happens and no further run is scheduled; a disabled aggregator or one without
  // resolvable meters only reschedules, and otherwise the finally block reschedules after success
  // or failure.
  public void doCalculate()
  {
    // Captured before any work so lastCalculated records when the run began and the duration
    // covers the whole run.
    BAbsTime calStartTime = BAbsTime.now();
    
    // isRunning is checked first, so isLicensed, which can update exceeded status, icon and meter
    // flags, only runs on a running component.
    boolean isLicensed = isRunning() && isLicensed();
    if (isLicensed)
    {
      boolean isEnabled = isEnabled();
      if (!isEnabled)
      {
        scheduleCalculate(); //reschedule calculate if not enabled
        return;
      }
      
      // Only meters whose ord resolves to a history take part; the others are logged and skipped
      // by getValidMeters.
      BMeter[] validMeters = this.getValidMeters();
      if (validMeters.length == 0)
      {
        scheduleCalculate(); //reschedule calculate if no meter history resolves yet
        return;
      }
      
      //check for user time period
      validateUserTimePeriod();
      
      //check if schedule is valid
      boolean isScheduleValid = isScheduleValid();
      
      //cost component checks
      boolean hasCostComponent = hasCostComponent();
      // Both cost conditions are read once here; schedule validity is also captured here, although
      // calculateResult and mixMeters check it again themselves.
      boolean isCustomTimePeriodsCostMode = isCustomTimePeriodsCostMode();
      
      try
      {
        EvLog.trace(getHandle() + " | " + getName() + " Start Calculation ");
        StopWatch timer = new StopWatch();
        timer.start();
        // Cost is not applied here: energy values are computed first, and cost is derived from
        // this same result further down.
        AggregatorResult result = calculateResult(validMeters, false);
      
        // A result built at 15-minute buckets, which calculateResult uses when tariff or
        // custom-period cost needs them, becomes hourly with four buckets per hour; an hourly
        // result is returned as the same object.
        AggregatorResult finalResult = rollupIfNeeded(result, new Interval(1, ChronoUnit.HOURS));
        
        // Statistics are taken from the hourly series.
        processStatistics(finalResult);
        
        // The niagaraHistory facet enables this; createAndGetNiagaraHistories clears existing
        // records, so the history is rewritten from scratch each run.
        if (getProxyAsNiagaraHistories())
        {
          writeAsNiagaraHistory(finalResult);
        }
      
        // 30 × 60 × 1000 = 1,800,000 ms, thirty minutes: the tariff schedule is saved again once
        // its lastWritten value is older than this.
        long threshold = 30 * 60 * 1000;
        // Earliest first timestamp of the valid meters, or now when none is earlier.
        BAbsTime historyStartTime = getHistoryStartTime(getValidMeters());
        
        // isScheduleValid is evaluated first, so shouldSaveTariffSchedule, which casts the
        // resolved ord to BNumericSchedule, only runs once the schedule has resolved as numeric.
        if(isScheduleValid && shouldSaveTariffSchedule(threshold,historyStartTime))
        {
          // Saves the tariff schedule under its ord string from the earliest meter time onward;
          // getTariffData below is queried with the same ord string.
          BN4EnergyManager.get().get().saveToDB(getTariffSchedule().toString(null), historyStartTime);
        }
        
        if (hasCostComponent || isCustomTimePeriodsCostMode)
        {
          AggregatorResult finalCostResult;
          if (isScheduleValid)
          {
            // Example with 15-minute buckets: a result starting at 10:07 gives start 10:00, so
            // tariff buckets line up with result buckets.
            long start = result.getInterval().truncate(result.getStartTime(), ZoneId.systemDefault()); //the first bucket starts before its first record
            long end = result.getLastTime() + 1; //add one as getLastTime returns an inclusive timestamp
            int resultSize;
            TimeSeries timeSeries;
            int tariffSize;
            
            // costResult is the same object as result, so the loop below changes result's values
            // in place and result holds cost values afterwards.
            AggregatorResult costResult = result;
            resultSize = costResult.size();
            // Tariff values come at fixed 15-minute buckets and are paired by index with result,
            // which calculateResult also built at 15 minutes whenever this branch is reached; the
            // loop stops at the shorter series, so with 96 result buckets and 95 tariff values the
            // last bucket keeps its energy value.
            timeSeries = EvDatabase.getTariffData(getTariffSchedule().toString(null), start, end, new Interval(15, ChronoUnit.MINUTES));
            tariffSize = timeSeries.size();
            for (int i = 0; i < resultSize && i < tariffSize; i++)
            {
              costResult.setValue(i, costResult.getValue(i) * timeSeries.getValue(i));
            }
            
            // Cost is rolled up to hourly like the energy result before the cost statistics are
            // taken.
            finalCostResult = rollupIfNeeded(costResult, new Interval(1, ChronoUnit.HOURS));
          }
          else
          {
            // Flat rate: every value is multiplied by the costPerUnit facet (1.0 by default), cast
            // to float; this path skips the hourly roll-up, so the cost series keeps result's
            // interval.
            finalCostResult = result.multiply((float)getCostPerUnitPerHour());
          }
          //process cost stats if component exists
          if (hasCostComponent)
          {
            processCostStatistics(finalCostResult);
          }
          //check for custom cost component
          if (isCustomTimePeriodsCostMode)
          {
            // In custom-period cost mode the periods receive cost values; in normal mode
            // processStatistics has already filled them with energy values.
            this.calculateCustomPeriods(finalCostResult);
          }
        }
        // Alarm transitions are evaluated after all values are written; support is created in
        // started().
        support.transitionAlarms();
      
        timer.stop();
        EvLog.trace(getHandle() + " | " + getName() + " End Calculation " + timer.getTime());
        
        BAbsTime calEndTime = BAbsTime.now();
        // Reached only on success, so after an exception lastCalculated and calculationDuration
        // keep their previous values.
        this.setLastCalculated(calStartTime);
        this.setCalculationDuration(BRelTime.make(calEndTime.getMillis() - calStartTime.getMillis()));
      }
      catch (Exception e)
      {
        // The exception is only logged; the finally block still schedules the next run.
        EvLog.error(e.getMessage(), e);
      }
      finally
      {
        // Every run that gets past the licence and meter checks reschedules, so a failing run is
        // retried at the normal interval.
        scheduleCalculate();
      }
    }
  }
  
  //region Tariff Schedule
  public boolean shouldSaveTariffSchedule(long threshold,BAbsTime historyStartTime)
  {
    
    // The tariff ord is resolved against the station and cast; lastWritten and startTime are read
    // as named slots of the schedule, and an absent slot reads as null.
    BNumericSchedule tariffSchedule = (BNumericSchedule) getTariffSchedule().get(Sys.getStation());
    BValue lastWritten = tariffSchedule.get("lastWritten");
    BValue tariffStart = tariffSchedule.get("startTime");
    
    // If either slot is missing, the schedule has no record of a save and is saved.
    if (lastWritten == null || tariffStart == null)
    {
      return true;
    }
    else
    {
      // Example: lastWritten 45 minutes ago gives 2,700,000 > 1,800,000 and saves; so does a
      // history whose start year is before the tariff start year. A slot of another type fails its
      // own condition.
      return (lastWritten instanceof BAbsTime && BAbsTime.now().getMillis() - ((BAbsTime) lastWritten).getMillis() > threshold) ||
          (tariffStart instanceof BAbsTime && historyStartTime.getYear() < ((BAbsTime) tariffStart).getYear());
    }
    
    
  }
  //endregion Tariff Schedule
  
  /**
   * If the input data is finer than the final interval, roll it up to the final interval.
   */
  public AggregatorResult rollupIfNeeded(AggregatorResult result, Interval finalInterval)
  {
    // In average mode the rollUp averages the fine buckets within each final bucket; otherwise
    // they are summed.
    boolean isAvgAggregation = getAggregatorMode() == BAggregatorModeEnum.average;
    int tolerance = getDataQualityAlarms().getIntervalTolerance();
    // Minimum integrity is stored as a percentage, so 80 becomes 0.8.
    double integrityThreshold = getDataQualityAlarms().getMinimumIntegrity() / 100.0;
    
    Interval interval = result.getInterval();
    
    long startTime = result.getStartTime();
    long endTime = result.getLastTime();
    // A result coarser than the target cannot be rolled up; the exception reaches doCalculate's
    // catch, which logs it.
    if (result.getInterval().toSeconds() > finalInterval.toSeconds())
    {
      throw new RuntimeException("Aggregator calculation failed, bucket interval is greater than one hour");
    }
    AggregatorResult finalResult = result;
    
    // Only a finer interval is rolled up; an equal interval returns the input object itself.
    if (result.getInterval().toSeconds() < finalInterval.toSeconds())
    {
      finalResult = AggregatorResult.rollUp(result, startTime, endTime, finalInterval,interval, false, isAvgAggregation, tolerance, integrityThreshold);
    }
    
    return finalResult;
  }
  
  public void setDataQualityAlarmsMinimumIntegrity(int minIntegrity)
  {
    // Delegates to the alarm support, which exists only after started() has run.
    support.setMinIntegrity(minIntegrity);
  }
  
  protected void writeAsNiagaraHistory(TimeSeries data)
  {
    // An empty series returns before the history is created or cleared, so earlier records stay.
    int size = data.size();
    if (size == 0) { return; }
    
    // One numeric trend record is appended per point, in series order, with the point's timestamp
    // and value.
    HistorySpaceConnection dbConnection = EV.getDbConnection();
    BIHistory history = createAndGetNiagaraHistories();
    for (int i = 0; i < size; i++)
    {
      BNumericTrendRecord bNumericTrendRecord = new BNumericTrendRecord();
      bNumericTrendRecord.setTimestamp(BAbsTime.make(data.getTimestamp(i)));
      bNumericTrendRecord.setValue(data.getValue(i));
      dbConnection.append(history, bNumericTrendRecord);
    }
  }
  
  // Builds the energy result for doCalculate: picks the bucket size, processes each meter from the
  // configured window start, records the overall first and last timestamps, and mixes from the
  // earliest first timestamp up to now.
  public AggregatorResult calculateResult(BMeter[] meters, boolean shouldCalculateCost)
  {
    // queryStart begins at now and queryEnd at DEFAULT, so the first meter narrows or widens them;
    // with meters at 08:00 and 09:00 the mix starts at 08:00.
    BAbsTime queryStart = BAbsTime.now();
    BAbsTime queryEnd = BAbsTime.DEFAULT;
    
    boolean hadCostComponent = hasCostComponent();
    Interval interval;
    // 15-minute buckets are needed when cost comes from a valid tariff for a cost component or for
    // custom-period cost mode; otherwise hourly.
    if ((isScheduleValid() && hadCostComponent) || this.isCustomTimePeriodsCostMode())
    {
      interval = new Interval(15, ChronoUnit.MINUTES);
    }
    else
    {
      interval = new Interval(1, ChronoUnit.HOURS);
    }
    
    TimeSeries[] results = new TimeSeries[meters.length];
    // The window start comes from computeTimeWindow; DEFAULT means all history.
    BAbsTime aggStartTime = resolveAbsoluteStartTime();
    setAggregationStartTime(aggStartTime);
    for (int i = 0; i < meters.length; i++)
    {
      // Each meter's series is scaled by its own factor before mixing, so mixed meters share the
      // aggregator's units.
      results[i] = meters[i].process(aggStartTime);
      results[i] = results[i].multiply(meters[i].getScalingFactor());
      
      BAbsTime firstTime = meters[i].getFirstTimeStamp();
      BAbsTime lastTime = meters[i].getLastTimeStamp();
  
      if (firstTime.isBefore(queryStart))
      {
        queryStart = firstTime;
      }
      
      if (lastTime.isAfter(queryEnd))
      {
        queryEnd = lastTime;
      }
    }
    
    // The mix starts at the earliest meter first timestamp, not at the window start set above.
    setFirstTimeStamp(queryStart);
    setLastTimeStamp(queryEnd);
    
    long start = queryStart.getMillis();
    long end = BAbsTime.now().getMillis();
  
    double integrityThreshold = getDataQualityAlarms().getMinimumIntegrity() / 100.0;
    int tolerance = getDataQualityAlarms().getIntervalTolerance();
    
    // updateIntegrity is true, so each meter's integrity slot is refreshed by this run.
    return mixMeters(results, meters, start, end, interval, true, shouldCalculateCost, integrityThreshold, tolerance);
  }
  
  /**
   * Determines the aggregation query start time from the first time stamps of the meters.
   *
   * @param meters the collection of meters fetched for this Aggregator
   * @return the start time for the aggregation query, i.e. minimum of first time stamp of all
   * the meters added to the aggregator, or now if none is earlier.
   */
  public BAbsTime getHistoryStartTime(BMeter[] meters)
  {
    BAbsTime startTime;
    
    startTime = BAbsTime.now();
    for (BMeter meter : meters)
    {
      BAbsTime firstTime = meter.getFirstTimeStamp();
      if (firstTime.isBefore(startTime))
      {
        startTime = firstTime;
      }
    }
    
    return startTime;
  }
  
  // Integrity is a fraction converted to a percentage, so 0.95 becomes 95; a series without
  // integrity data gives the meter null integrity.
  private void updateMeterIntegrity(BMeter meter, TimeSeries series)
  {
    if (series instanceof IntegritySeries)
    {
      double integrity = ((IntegritySeries) series).getOverallIntegrity() * 100;
      meter.setIntegrity(new BStatusNumeric(integrity));
    }
    else
    {
      meter.setNullIntegrity();
    }
  }
  
  //region Meter Mixing
  
  protected AggregatorResult mixMeters(TimeSeries[] meterResults, BMeter[] meters,
                                        long start, long end, Interval interval,
                                        boolean updateIntegrity, boolean shouldCalculateCost, double integrityThreshold, int integrityTolerance)
  {
    // Uses the aggregator's current mode; the overload below lets a caller pass a different one.
    return this.mixMeters(meterResults, meters, start, end, interval, updateIntegrity, getAggregatorMode(), shouldCalculateCost,integrityThreshold,integrityTolerance);
  }
  
  //todo: refactor method and parameters
  protected AggregatorResult mixMeters(TimeSeries[] meterResults, BMeter[] meters,
                                        long start, long end, Interval interval,
                                        boolean updateIntegrity, BAggregatorModeEnum aggregationMode, boolean shouldCalculateCost, double integrityThreshold, int integrityTolerance)
  {
    // Mixes in order: choose a working interval, bucket each meter, combine the meters, normalise,
    // optionally randomise and apply cost, then roll back to the caller's interval if the working
    // interval was finer.
    AggregatorResult result = null;
    // Kept so the final rollUp can return to the caller's bucket size when a finer one is used.
    Interval originalInterval = interval;
    boolean isIntegrityResult = false;
    boolean isAverageAggregation = false;
    boolean isScheduleValid = isScheduleValid();
    // Empty when the normaliser has no aggregator operands and no scalar add or subtract.
    Optional<Long> leastNormaliserInterval = determineIntervalForNormalizers();
    
    if (meters.length == 0)
    {
      // With no meters an empty result is built, and the normaliser and cost steps below still run
      // on it.
      result = AggregatorResult.empty(integrityTolerance, integrityThreshold);
    }
    else
    {
      AggregatorResult[] aggResults = new AggregatorResult[meterResults.length];
      boolean[] meterEffects = new boolean[meterResults.length];
      // Only the average mode selects averaging; every other mode sums.
      isAverageAggregation = aggregationMode.equals(BAggregatorModeEnum.average);
      //use 15 min buckets when calculating cost from a valid tariff schedule,
      //otherwise use the least normaliser interval if it is finer

      if (shouldCalculateCost && isScheduleValid)
      {
        // With cost from a valid tariff the working interval is 15 minutes whatever the caller
        // asked, so tariff buckets pair with result buckets by index.
        interval = new Interval(15, ChronoUnit.MINUTES);
      }
      else if(leastNormaliserInterval.isPresent() && interval.toSeconds() > leastNormaliserInterval.get() * 60)
      {
        // Example: a daily interval of 86,400 s with a 60-minute normaliser gives hourly buckets,
        // and with 15 minutes gives 15-minute buckets; an hourly interval with a 60-minute
        // normaliser is kept because 3,600 > 3,600 is false.
        if(leastNormaliserInterval.get() == 60){
          interval = new Interval(1, ChronoUnit.HOURS);
        } else{
          interval = new Interval(leastNormaliserInterval.get(), ChronoUnit.MINUTES);
        }
      }
      // When no replacement was made, this sets the start of week on the caller's interval object.
      interval.setStartOfWeek(BN4EnergyManager.getUserDefinedStartOfWeek());
      for (int i = 0; i < meterResults.length; i++)
      {
        TimeSeries series = meterResults[i];
        BMeter meter = meters[i];
        BMeterType meterType = meter.getMeterType();
        // Tolerance applies to every meter type; the rollover value is used only by the delta
        // aggregators.
        double tolerance = meter.getMeterHistoryTolerance();
        double rollover = meter.getMeterRollOverValue();
        boolean flushLeadingEmptyBuckets = true;
        boolean flushTrailingEmptyBuckets = true;
        
        // First value of the series, or 0 for an empty series, passed to queryValueBefore with the
        // start time.
        double firstValue = series.size() == 0 ? 0 : series.getValue(0);
        
        AggregatorResult aggResult;
        
        if (isAverageAggregation)
        {
          // Instantaneous meters are bucketed by value; other meter types are bucketed by deltas
          // between readings, with rollover handling and the reading before start.
          if (meterType == BMeterType.instantaneous)
          {
            aggResult = AvgAggregator.from(series, start, end, interval, tolerance,
                flushLeadingEmptyBuckets, flushTrailingEmptyBuckets, integrityThreshold, integrityTolerance);
          }
          else
          {
            // queryValueBefore reads the meter history directly, so its value is multiplied by the
            // scaling factor to match the series, which callers have already scaled.
            aggResult = DeltaAvgAggregator.from(series,
                start, end, interval, rollover, tolerance,
                flushLeadingEmptyBuckets, flushTrailingEmptyBuckets,
                EvDatabase.queryValueBefore(meter.getHistory(), start, firstValue, integrityTolerance, integrityThreshold) * meter.getScalingFactor(), integrityThreshold, integrityTolerance);
          }
        }
        else
        {
          if (meterType == BMeterType.instantaneous)
          {
            aggResult = SumAggregator.from(series, start, end, interval, tolerance,
                flushLeadingEmptyBuckets, flushTrailingEmptyBuckets, integrityThreshold, integrityTolerance);
          }
          else
          {
            aggResult = DeltaSumAggregator.from(series,
                start, end, interval, rollover, tolerance,
                flushLeadingEmptyBuckets, flushTrailingEmptyBuckets,
                EvDatabase.queryValueBefore(meter.getHistory(), start, firstValue, integrityTolerance, integrityThreshold) * meter.getScalingFactor(), integrityThreshold, integrityTolerance);
          }
        }
        
        // calculateResult passes true and query passes false, so ad-hoc queries leave meter
        // integrity slots unchanged.
        if (updateIntegrity)
        {
          updateMeterIntegrity(meter, aggResult);
        }
        
        // Each meter's effect flag is passed to mixSum only; mixAverage does not receive them.
        meterEffects[i] = meter.getMeterEffect();
        aggResults[i] = aggResult;
      }
      
      // A single meter's bucketed result is used directly, without mixing.
      if (meterResults.length == 1)
      {
        result = aggResults[0];
      }
      else
      {
        if (isAverageAggregation)
        {
          result = AggregatorResult.mixAverage(aggResults, start, interval, integrityTolerance, integrityThreshold);
        }
        else
        {
          result = AggregatorResult.mixSum(aggResults, meterEffects, start, interval, integrityTolerance, integrityThreshold);
        }
      }
      
      // Recorded so the final rollUp knows whether it is rolling an integrity series.
      isIntegrityResult = result instanceof IntegritySeries;
    }
    
    // Calculate the normalised result
    BNormaliser normaliser = getNormaliser();
    // Units are refreshed on every mix, queries included.
    updateUnits(normaliser);
    boolean isTotaliseAggregation = aggregationMode.equals(BAggregatorModeEnum.totalise);
    // The normaliser works on the working interval; in totalise mode it gets the totalise flag.
    AggregatorResult normalisedResult = normaliser.compute(result, start, end, interval, isTotaliseAggregation);
    
    // When the licence feature's randomise facet is set, every value gets the same offset from
    // RAND_NUMBER, for example 4.2 added to each bucket.
    if(isRandomised()){
      for (int i = 0; i < normalisedResult.size(); i++) {
        normalisedResult.setValue(i, normalisedResult.getValue(i) + RAND_NUMBER.get());
      }
    }
    
    if (shouldCalculateCost)
    {
      // Tariff values are paired by index and stop at the shorter series; unpaired buckets keep
      // their energy value.
      int resultSize = normalisedResult.getValues().size();
      //if schedule is valid compute cost | else compute using flat rate
      if (isScheduleValid)
      {
        // Tariff data is read at the working interval, which is 15 minutes in this branch because
        // of the earlier choice.
        TimeSeries timeSeries = EvDatabase.getTariffData(getTariffSchedule().toString(null), start, end, interval);
        
        int tariffSize = timeSeries.size();
        
        for (int i = 0; i < resultSize && i < tariffSize; i++)
        {
          normalisedResult.setValue(i, normalisedResult.getValue(i) * timeSeries.getValue(i));
        }
      }
      else
      {
        // Without a valid tariff each bucket is multiplied by the costPerUnit facet.
        double costPerUnit = getCostPerUnitPerHour();
        for (int i = 0; i < resultSize; i++)
        {
          normalisedResult.setValue(i, normalisedResult.getValue(i) * costPerUnit);
        }
      }
    }
    
    // Example: a 15-minute working interval with an hourly caller interval rolls every four
    // buckets into one.
    if (!interval.equals(originalInterval))
    {
      normalisedResult = AggregatorResult.rollUp(normalisedResult,start,end,originalInterval,interval,isIntegrityResult,isAverageAggregation,integrityTolerance,integrityThreshold);
    }
    
    return normalisedResult;
  }
  
  //endregion Meter Mixing
  
  private double getTariffCost(long timeStamp, BNumericSchedule schedule)
  {
    // Numeric output of the schedule at the given time, as a double.
    return ((BDouble)schedule.getOutput(BAbsTime.make(timeStamp)).getNvalue()).getDouble();
  }
  
  private void updateUnits()
  {
    updateUnits(getNormaliser());
  }
  
  // Builds the units string from the facet unit and the normaliser functions in child order; for
  // example kWh multiplied by m2 gives kWh*m2, then divided by h gives (kWh*m2)/h. Add and
  // subtract functions leave units unchanged.
  private void updateUnits(BNormaliser normaliser)
  {
    BNormaliseFunction[] functions = normaliser.getChildren(BNormaliseFunction.class);
    
    String normalisedUnits = getUnitFacet();
    
    for (BNormaliseFunction func : functions)
    {
      String operandUnits = func.getUnits();
      if (func instanceof BNormaliseMultiplyAggregator ||
          func instanceof BNormaliseMultiply)
      {
        // A function without operand units leaves the units as they are.
        if (operandUnits != null)
        {
          if (normalisedUnits == null)
          {
            normalisedUnits = operandUnits;
          }
          else
          {
            normalisedUnits = combineUnits(normalisedUnits, "*", operandUnits);
          }
        }
      }
      else if (func instanceof BNormaliseDivideAggregator ||
          func instanceof BNormaliseDivide)
      {
        if (operandUnits != null)
        {
          if (normalisedUnits == null)
          {
            // With no base unit, dividing gives 1 for an empty operand unit and 1/x otherwise.
            normalisedUnits = operandUnits.isEmpty() ? "1" : combineUnits("1", "/", operandUnits);
          }
          else if (normalisedUnits.equals(operandUnits))
          {
            // Equal units cancel, so kWh divided by kWh is unitless and is written as an empty
            // string.
            normalisedUnits = null; // unitless
          }
          else
          {
            normalisedUnits = combineUnits(normalisedUnits, "/", operandUnits);
          }
        }
      }
    }
    
    setUnits(normalisedUnits == null ? "" : normalisedUnits);
  }
  
  // Uses the BUnit's string form, then combines as for a string operand.
  private String combineUnits(String unit, String operator, BUnit operandUnits)
  {
    String operand = operandUnits.toString();
    return combineUnits(unit, operator, operand);
  }
  
  // Example: kWh, "/" and m2 gives kWh/m2; a compound operand such as kWh*h is wrapped as (kWh*h).
  private String combineUnits(String unit, String operator, String operandUnit)
  {
    return String.format("%s%s%s",
        determineUnit(unit),
        operator,
        determineUnit(operandUnit));
  }
  
  private String determineUnit(String units)
  {
    // Compound units are bracketed so further operators apply to them as a whole.
    if (units.contains("*") || units.contains("/"))
    {
      units = "(" + units + ")";
    }
    return units;
  }
  
  // Shared by all aggregators for jitter on the calculate schedule.
  private static final Random random = new SecureRandom();
  
  // Waits the resolved interval minus two minutes plus 0 to 4 random minutes; if the label
  // resolves to 15 minutes the next run comes after 13 to 17 minutes, spreading aggregators apart.
  protected void scheduleCalculate()
  {
    int calculateInterval = AggregatorCalculateInterval.getMinutes(resolveCalculateInterval()) - 2;
    BRelTime interval = BRelTime.makeMinutes(calculateInterval + random.nextInt(5));
    scheduleCalculate(interval);
  }
  
  private void scheduleCalculate(BRelTime timeout)
  {
    // Cancelling the previous ticket keeps at most one pending calculate from this path.
    if (ticket != null)
    {
      ticket.cancel();
    }
    
    // The clock invokes the calculate action, which post then sends to the worker pool.
    ticket = Clock.schedule(this, timeout, calculate, null);
  }
  
  /*
   * This method receives the aggregator result in 1-hour intervals.
   */
  protected void processStatistics(TimeSeries result)
  {
    // Narrower windows are filtered from wider ones: the current month from the current year,
    // today from the current week, the current hour from today.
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
    
    // Totalise mode publishes sums; every other mode publishes means.
    if (getAggregatorMode().equals(BAggregatorModeEnum.totalise))
    {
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
    else
    {
      setOverall(new BStatusNumeric(result.mean()));
      setCurrentHour(new BStatusNumeric(currentHour.mean()));
      setLastHour(new BStatusNumeric(lastHour.mean()));
      setCurrentDay(new BStatusNumeric(today.mean()));
      setLastDay(new BStatusNumeric(yesterday.mean()));
      setCurrentWeek(new BStatusNumeric(currentWeek.mean()));
      setLastWeek(new BStatusNumeric(lastWeek.mean()));
      setCurrentMonth(new BStatusNumeric(currentMonth.mean()));
      setLastMonth(new BStatusNumeric(lastMonth.mean()));
      setCurrentYear(new BStatusNumeric(currentYear.mean()));
      setLastYear(new BStatusNumeric(lastYear.mean()));
    }
    
    // In normal mode the custom periods receive hourly energy values; cost mode fills them in
    // doCalculate instead.
    if (this.isCustomTimePeriodsNormalMode())
    {
      this.calculateCustomPeriods(result);
    }
    
  }
  
  /*
   * This method receives the cost aggregation result
   */
  private void processCostStatistics(TimeSeries result)
  {
    // Same filters as processStatistics minus the hour slices; no overall or hourly cost is
    // written.
    TimeSeries lastYear = result.filterLastYear();
    TimeSeries currentYear = result.filterCurrentYear();
    TimeSeries lastMonth = result.filterLastMonth();
    TimeSeries currentMonth = currentYear.filterCurrentMonth();
    TimeSeries currentWeek = result.filterCurrentWeek(BN4EnergyManager.getUserDefinedStartOfWeek());
    TimeSeries lastWeek = result.filterLastWeek(BN4EnergyManager.getUserDefinedStartOfWeek());
    TimeSeries yesterday = result.filterYesterday();
    TimeSeries today = currentWeek.filterToday();
    
    BCostComponent costComponent = this.getCostComponent();
    
    if (this.getAggregatorMode().equals(BAggregatorModeEnum.totalise))
    {
      costComponent.setCurrentDayCost(new BStatusNumeric(today.sum()));
      costComponent.setLastDayCost(new BStatusNumeric(yesterday.sum()));
      costComponent.setCurrentWeekCost(new BStatusNumeric(currentWeek.sum()));
      costComponent.setLastWeekCost(new BStatusNumeric(lastWeek.sum()));
      costComponent.setCurrentMonthCost(new BStatusNumeric(currentMonth.sum()));
      costComponent.setLastMonthCost(new BStatusNumeric(lastMonth.sum()));
      costComponent.setCurrentYearCost(new BStatusNumeric(currentYear.sum()));
      costComponent.setLastYearCost(new BStatusNumeric(lastYear.sum()));
    }
    else
    {
      costComponent.setCurrentDayCost(new BStatusNumeric(today.mean()));
      costComponent.setLastDayCost(new BStatusNumeric(yesterday.mean()));
      costComponent.setCurrentWeekCost(new BStatusNumeric(currentWeek.mean()));
      costComponent.setLastWeekCost(new BStatusNumeric(lastWeek.mean()));
      costComponent.setCurrentMonthCost(new BStatusNumeric(currentMonth.mean()));
      costComponent.setLastMonthCost(new BStatusNumeric(lastMonth.mean()));
      costComponent.setCurrentYearCost(new BStatusNumeric(currentYear.mean()));
      costComponent.setLastYearCost(new BStatusNumeric(lastYear.mean()));
    }
  }
  
  /*
   * This method iterates through user defined time period and calculates power / cost per time period
   */
  private void calculateCustomPeriods(TimeSeries result)
  {
    
    // The validity check also refreshes the status text, so it is called even when it only gates
    // this method.
    if(!this.isUserTimePeriodScheduleValid())
    {
      EvLog.trace(logPrefix() + "| Event schedule not set");
      return;
    }
    
    BCustomPeriod[] customPeriods = this.getCustomTimePeriods().getChildren(BCustomPeriod.class);
    
    for (BCustomPeriod period : customPeriods)
    {
      
      // Period bounds are resolved against now; a start after the end sets the period value to 0.
      long startTimeMillis = period.getPeriod().getStartTime(BAbsTime.now()).getMillis();
      long endTimeMillis = period.getPeriod().getEndTime(BAbsTime.now()).getMillis();
    
      // no data to calculate
      if (startTimeMillis > endTimeMillis)
      {
        period.setValue(BStatusNumeric.make(BDouble.make(0)));
        EvLog.trace(String.format("%s |  Custom Period %s start time is after end time",logPrefix(),period.getDisplayName(BasicContext.NULL)));
        continue;
      }
      
      // Totalise mode sums the matching points, other modes take their mean.
      TimeSeries series = calculatePeriod(result,period);
      double resultValue = 0;
      
      if (getAggregatorMode().equals(BAggregatorModeEnum.totalise))
      {
        resultValue = series.sum();
      }
      else
      {
        resultValue = series.mean();
      }
      
      period.setValue(BStatusNumeric.make(BDouble.make(resultValue)));
    }
  }
  
  // Fills a column of the given size with random values from 0 to below 100.
  static FloatColumn randomFloatColumn(String name, int size)
  {
    FloatColumn floats = new FloatColumn(name, size);
    
    for (int i = 0; i < size; i++)
    {
      floats.add((float) (new SecureRandom().nextDouble() * 100));
    }
    return floats;
  }
  
  // Adds a default units facet and a costPerUnit of 1.0 when missing and writes the result back,
  // so later getFacets calls see both.
  public BFacets defaultFacets()
  {
    BFacets defaultFacets = getFacets();
    
    if (defaultFacets.get(BFacets.UNITS) == null)
    {
      defaultFacets = BFacets.make(defaultFacets, BFacets.make(BFacets.UNITS, BUnit.DEFAULT));
    }
    
    if (defaultFacets.get("costPerUnit") == null)
    {
      defaultFacets = BFacets.make(defaultFacets, BFacets.make("costPerUnit", BDouble.make(1d)));
    }
    setFacets(defaultFacets);
    return defaultFacets;
  }
  
  public BMeter[] getMeters()
  {
    // All meter children, including those whose ord does not resolve.
    return this.getChildren(BMeter.class);
  }
  
  public BMeter[] getValidMeters()
  {
    // A meter counts only when its ord, resolved relative to this aggregator's parent, gives a
    // history; resolution failures are logged and the meter is skipped.
    ArrayList<BMeter> validMeters = new ArrayList<>();
    
    for (BMeter meter : this.getChildren(BMeter.class))
    {
      if (meter != null)
      {
        BOrd mOrd = meter.getOrd();
        if (mOrd != null && !mOrd.isNull())
        {
          try
          {
            BObject bhist = mOrd.get(getParent());
            if (bhist instanceof BIHistory)
            {
              validMeters.add(meter);
            }
          }
          catch (UnresolvedException e)
          {
            EV.logException(e);
            EvLog.error("Invalid Meter ORD. Verify aggrregator [" + getName() + "] at [" + getSlotPathOrd() + "] with meter name : [" + meter.getName() + "] ");
          }
          catch (Exception e)
          {
            EvLog.error("[" + getName() + "] [" + meter.getName() + "]", e);
          }
        }
      }
    }
    
    return validMeters.toArray(new BMeter[validMeters.size()]);
  }
  
  //region Time Series
  
  public double getCostPerUnitPerHour()
  {
    // Falls back to 1.0, so without the facet cost equals energy.
    return getFacets().getd("costPerUnit", 1.0);
  }
  
  protected boolean getProxyAsNiagaraHistories()
  {
    // Writing a platform history is off unless the niagaraHistory facet is true.
    return getFacets().getb("niagaraHistory", false);
  }
  
  //region create Niagara Histories
  private BIHistory createAndGetNiagaraHistories()
  {
    // The history id is built from the product name and the display name, so a different display
    // name maps to a different history.
    BHistoryId id = BHistoryId.make(ProductName.getCamelCase(), getDisplayName(null));
    
    BIHistory history = EV.getDbConnection().getHistory(id);
    if (history == null)
    {
      BHistoryConfig cfg = new BHistoryConfig(id, BNumericTrendRecord.TYPE.getTypeSpec());
      cfg.setCapacity(BCapacity.makeUnlimited());
      cfg.setTimeZone(BTimeZone.getLocal());
      
      EV.getDbConnection().createHistory(cfg);
    }
    else
    {
      // An existing history is emptied, so writeAsNiagaraHistory rewrites it in full.
      EV.getDbConnection().clearAllRecords(id);
    }
    
    return EV.getDbConnection().getHistory(id);
  }

  //endregion create Niagara Histories
  
  //endregion Time Series
  
  //region Meter Management
  public void doAddMeters(BInteger count)
  {
    // Adding meters needs a running, licensed component; otherwise the action fails.
    if (isRunning() && isLicensed())
    {
      int newMeterCount = count.getInt();
      // Example: 148 existing meters plus 3 requested gives 151 > 150, so the action fails and no
      // meter is created.
      if (MAX_METER_PER_AGGREGATOR < getNumberOfInputMeters() + newMeterCount)
      {
        throw new RuntimeException("Max meter per aggregator exceeded for: " + getUid());
      }
    
      for (int i = 0; i < newMeterCount; i++)
      {
        createMeter();
      }
    }
    else
    {
      throw new RuntimeException("Can't add meters: Station not running / isn't licensed");
    }
  }
  
  // A null name lets the component choose a unique slot name for the meter.
  public void addMeter(BMeter meter)
  {
    this.add(null, meter);
  }
  
  public void addMeter(BOrd historyOrd)
  {
    addMeter(new BMeter(historyOrd));
  }
  
  public void createMeter()
  {
    addMeter(new BMeter());
  }
  //endregion Meter Management
  
  //region License
  protected boolean isEnabled()
  {
    return getEnabled();
  }
  
  // Returns false when the manager service is absent or the aggregators feature is not usable;
  // otherwise it refreshes the exceeded status and returns false only when the meter limit is
  // exceeded.
  protected boolean isLicensed()
  {
    if (BN4EnergyManager.get().isPresent()) {
      
      if (!BN4EnergyManager.canUse(BFeatureName.aggregators))
      {
        EvLog.error("[" + getType() + "] [" + getName() + "] ", new Throwable( "***** ENERGY VISION NOT LICENSED ****"));
        return false;
      }
      
      updateExceededStatus();
      return BN4EnergyManager.canUse(BFeatureName.aggregators) && !(getExceededMeterLimit());
    }
    else
    {
      return false;
    }
  }
  
  /*
   * Returns the "randomise" facet of the aggregators license feature,
   * or false when the service is not present.
   */
  protected final boolean isRandomised()
  {
    // A one-element array lets the lambda pass its result out.
    boolean[] randomise = {false};
    BN4EnergyManager.get().ifPresent(em -> {
      randomise[0] = (em.getLicenseManager().getFeature(BFeatureName.aggregators).getb("randomise", false));
    });
    return randomise[0];
  }
  //endregion License
  
  //region Management Methods
  @Override
  public void started() throws Exception
  {
    // The alarm support is created before anything that could start a calculation, since
    // doCalculate uses it.
    this.support = new AggregatorAlarmSupport(this);
    defaultFacets();
    initialiseAggregatorManagement();
    // Before station start nothing is scheduled here; stationStarted schedules the first run
    // instead.
    if (!Sys.isStationStarted()) return;
    
    if (isLicensed())
    {
      
      scheduleCalculate();
    }
  }
  
  @Override
  public void changed(Property property, Context context)
  {
    // Turning enabled on starts a calculation at once; turning it off waits for the next scheduled
    // run, which then only reschedules.
    if (property.equals(enabled))
    {
      if (getEnabled()) { invoke(calculate, null, null); }
    }
    else if (property.equals(numberOfInputMeters))
    {
      // A change in meter count starts a calculation only when at least one meter resolves to a
      // history.
      if (getValidMeters().length > 0)
      {
        invoke(calculate, null, null);
      }
    }
  }
  
  private void initialiseAggregatorManagement()
  {
    try
    {
      // A null uid is replaced before registration, so the manager never registers this aggregator
      // under a null uid.
      if (getUid().isNull())
      {
        setUid(BUuid.make());
      }
      
      AggregatorManager.registerAgg(this);
      
      BComplex parent = this.getParent();
      if (parent != null && parent.isComponent())
      {
        // Subscribing to the parent lets RenameSubscriber see renames of this aggregator's slot.
        sub.subscribe(parent.asComponent());
      }
    }
    catch (Exception e) { EvLog.error("Error Initialising Aggregator ", e); }
    
  }
  
  /**
   * Queries the histories of the valid meters and mixes them at the given interval.
   *
   * @param queryStart Requested Query Start Time in milliseconds
   * @param queryEnd Requested Query End Time in milliseconds
   * @param interval interval
   * @param shouldCalculateCost whether to convert the result to cost
   * @return the meters used together with the mixed result
   */
  public QueryResult query(long queryStart, long queryEnd, Interval interval, boolean shouldCalculateCost)
  {
    // Queries each valid meter over the given range, scales it and mixes at the requested interval
    // without touching meter integrity; the meters used are returned with the result.
    BUuid uid = getUid();
    EvLog.trace(String.format(" Query Start - agg = [%s], queryStart = [%s], queryEnd = [%s]", uid,
        Utils.toLocalTime(queryStart), Utils.toLocalTime(queryEnd)));
    
    BMeter[] meters = getValidMeters();
    TimeSeries[] results = new TimeSeries[meters.length];
    
    double integrityThreshold = getDataQualityAlarms().getMinimumIntegrity() / 100.0;
    int tolerance = getDataQualityAlarms().getIntervalTolerance();
    
    for (int i = 0; i < meters.length; i++)
    {
      BMeter meter = meters[i];
      
      // Each history is read over the requested range using the data-quality tolerance and
      // threshold, then scaled by the meter's factor.
      TimeSeries series = EvDatabase.query(meter.getHistory(), queryStart, queryEnd, tolerance, integrityThreshold);
      results[i] = series.multiply(meter.getScalingFactor());
    }
    
    AggregatorResult result = mixMeters(results, meters, queryStart, queryEnd, interval,
        false, shouldCalculateCost,integrityThreshold,tolerance);
    
    EvLog.trace(String.format(" Query End - agg = [%s], %s", uid, result));
    
    return new QueryResult(meters, result);
  }
  
  
  /*
  *  In case normaliser (BNormaliseAggregator) children target other
  *  aggregators, take the minimum of their intervals to decide the
  *  calculation interval of our own aggregator
  */
  public Optional<Long> determineIntervalForNormalizers()
  {
    // Looks only at direct normaliser children: aggregator-vector functions, scalar add and scalar
    // subtract.
    BNormaliseAggregator[] vectorNormaliserFunctions = getNormaliser().getChildren(BNormaliseAggregator.class);
    BNormaliseScalar[] scalarNormaliserAddFunctions = getNormaliser().getChildren(BNormaliseAdd.class);
    BNormaliseScalar[] scalarNormaliserSubtractFunctions = getNormaliser().getChildren(BNormaliseSubtract.class);
    
    if(vectorNormaliserFunctions.length == 0 && scalarNormaliserAddFunctions.length == 0 && scalarNormaliserSubtractFunctions.length == 0)
      return Optional.empty();
    
    long leastNormaliserInterval = Long.MAX_VALUE;
    
    for (BNormaliseAggregator vectorNormaliser : vectorNormaliserFunctions)
    {
      // Functions with a null operand are skipped after logging.
      if(vectorNormaliser.getOperand() == BOrd.NULL)
      {
        EvLog.error("Null Ord. Verify aggregator ["+getName()+"] at  ["+getSlotPathOrd()+"] with normaliser name :"+vectorNormaliser.getName());
        continue;
      }
      BObject operand;
      try
      {
        operand = vectorNormaliser.getOperand().get();
      }
      catch(UnresolvedException ex)
      {
        EvLog.error("Unresolved Ord. Verify aggregator ["+getName()+"] at  ["+getSlotPathOrd()+"] with normaliser name :"+vectorNormaliser.getName());
        continue;
      }
      
      // Only operands that are aggregators contribute; for example operands at 15 and 30 minutes
      // give 15.
      if(operand instanceof BMeterAggregator)
      {
        leastNormaliserInterval = Math.min(leastNormaliserInterval, vectorNormaliser.getInterval().toMinutes());
      }
    }
    
    // Adding minimum of 60 minutes in case scalar add / subtract is found
    if(scalarNormaliserAddFunctions.length > 0 || scalarNormaliserSubtractFunctions.length > 0)
      leastNormaliserInterval = Math.min(leastNormaliserInterval, 60);
    
    // No usable operand and no scalar function leaves the value at Long.MAX_VALUE, reported as
    // empty.
    if(leastNormaliserInterval == Long.MAX_VALUE)
    {
      return Optional.empty();
    }
    
    return Optional.of(leastNormaliserInterval);
  }
  //endregion Management Methods
  
  //region Custom Time Period
  public boolean isCustomTimePeriodsCostMode ()
  {
    // Cost mode needs the switch on and at least one period; normal mode below needs it off and at
    // least one period.
    BUserDefinedTimePeriods customTimePeriods = getCustomTimePeriods();
    return customTimePeriods.getCostMode() && customTimePeriods.getCustomPeriodsArray().length > 0;
  }
  
  public boolean isCustomTimePeriodsNormalMode()
  {
    BUserDefinedTimePeriods customTimePeriods = getCustomTimePeriods();
    return !customTimePeriods.getCostMode() && customTimePeriods.getCustomPeriodsArray().length > 0;
  }
  
  //endregion Custom Time Period
  
  //region Cost Component
  public boolean hasCostComponent()
  {
    // True when any BCostComponent child exists, including the frozen costComponent slot.
    return this.getChildren(BCostComponent.class).length > 0;
  }
  
  private boolean isScheduleValid()
  {
    // An unset tariff ord clears the tariff message and rewrites the status text.
    if ((getTariffSchedule().equals(BOrd.NULL)))
    {
      tariffScheduleMessage = "";
      setStatusText(customPeriodScheduleMessage.concat(System.getProperty("line.separator")).concat(this.tariffScheduleMessage));
      return false;
    }
    
    try
    {
      BNumericSchedule schedule = (BNumericSchedule) getTariffSchedule().resolve().get();
      // A numeric schedule counts as valid only when its default output has a non-null status; on
      // success the status text is not rewritten here.
      if (!schedule.getDefaultOutput().getStatus().isNull())
      {
        tariffScheduleMessage = "";
        return true;
      }
      else
      {
        tariffScheduleMessage = "Tariff schedule : Incomplete, default value not set !";
      }
    }
    catch (Exception e)
    {
      // A failed resolve or cast is treated as a wrong schedule type and cost falls back to the
      // flat rate.
      EvLog.trace(logPrefix() + " | Invalid scheduler type NumericSchedule required, fall back to default cost value");
      tariffScheduleMessage = "Invalid scheduler type NumericSchedule required !";
    }
    
    setStatusText(customPeriodScheduleMessage.concat(System.getProperty("line.separator")).concat(this.tariffScheduleMessage));
    
    return false;
  }
  
  //endregion Cost Component
  
  //region Alarm Management
  public BBoolean ackAlarm(BAlarmRecord ackRequest)
  {
    // Alarm acknowledgements are handled by the alarm support.
    return support.ackAlarm(ackRequest);
  }
  //endregion Alarm Management
  
  //region Schedule Reconcile and Restart
  public void stopped()
  {
    // Cancels the pending calculate, unregisters from the manager and stops watching the parent
    // for renames.
    if (ticket != null)
    {
      ticket.cancel();
      ticket = null;
    }
    
    AggregatorManager.unregisterAgg(this);
    
    BComplex parent = this.getParent();
    if (parent != null && parent.isComponent())
    {
      sub.unsubscribe(parent.asComponent());
    }
  }
  
  public void stationStarted()
  {
    if (ticket != null)
    {
      ticket.cancel();
      ticket = null;
    }
    
    if (loadLastAtStart != null)
    {
      loadLastAtStart.cancel();
      loadLastAtStart = null;
    }
    
    // The first run after station start is delayed by 10,000 ms, ten seconds, after cancelling any
    // earlier pending runs.
    loadLastAtStart = Clock.schedule(this, BRelTime.make(10000), calculate, null);
  }
  
  @Override
  public IFuture post(Action action, BValue argument, Context cx)
  {
    // Only calculate goes to the service's worker pool; without the service it fails, and other
    // actions take the default path.
    if (action.equals(calculate))
    {
      Invocation inv = new Invocation(this, action, argument, cx);
      Optional<BN4EnergyManager> emService = BN4EnergyManager.get();
      
      if (emService.isPresent())
      {
        emService.get().getAggregatorWorkerPool().post(inv);
      }
      else
      {
        throw new RuntimeException("Can not find ev service");
      }
    }
    else {super.post(action, argument, cx);}
    // Returns null for every action, so callers get no future to wait on.
    return null;
  }
  
  //endregion Schedule Reconcile and Restart
  
  public void added(Property property, Context context)
  {
    // Meter counts are kept only after station start.
    if (!Sys.isStationStarted()) { return; }
    
    if(property.getType() == BMeter.TYPE)
    {
      BComponent[] meters = getChildren(BMeter.class);
      this.setNumberOfInputMeters(meters.length);
      updateExceededStatus();
      
    }
  }
  
  public void removed(Property property, BValue oldValue, Context context)
  {
    if (!Sys.isStationStarted()) { return; }
    
    if(property.getType() == BMeter.TYPE)
    {
      // The count and exceeded status are refreshed after a meter is removed, as they are after
      // one is added.
      BComponent[] meters = (BComponent[]) getChildren(BMeter.class);
      this.setNumberOfInputMeters(meters.length);
      updateExceededStatus();
    }
  }
  
  private final void updateExceededStatus()
  {
    // Update the exceeded info for all meters
    Arrays.stream(getMeters()).forEach(m -> m.updateExceededStatus());
    
    // Meters update their own exceeded state first, then the aggregator-level limit check runs.
    boolean isExceeded = MeterMetrics.checkExceededMeterLimit(this);
    
    this.setExceededMeterLimit(isExceeded);
    
    // Update Icon
    setIcon(isExceeded ? NOT_LICENSED_ICON : LICENSED_ICON);
    
    // Show the exceededMeterLimit slot when exceeded, hide it otherwise
    int flag = isExceeded ? (getFlags(exceededMeterLimit) & ~4) :
        (getFlags(exceededMeterLimit) | 4);
    setFlags(exceededMeterLimit, flag);
  }
  
  protected Optional<BSite> getSite()
  {
    // Any error while reading the site relation is logged and reported as no site.
    BSite[] site = new BSite[]{null};
    try
    {
      this.relations().get(BSite.SITE_REF_ID, 2).ifPresent(r -> site[0] = (BSite) r.getEndpoint());
    }
    catch (Exception e)
    {
      EV.logException(e);
    }
    return Optional.ofNullable(site[0]);
  }
  
  @Override
  public void spy(SpyWriter out) throws Exception
  {
    super.spy(out);
    // Adds the site's slot path to the spy page, or a dash when no site is related.
    out.prop("site", getSite().map(bSite -> bSite.getSlotPathOrd().toString()).orElse("-"));
    
  }
  
  //region Attribute(s)

  private Clock.Ticket ticket = null;
  private Clock.Ticket loadLastAtStart = null;
  private AggregatorAlarmSupport support;
  // The first call draws one value from 0 to below 10, and every later call on the same aggregator
  // returns that same value.
  private final Supplier<Double> RAND_NUMBER = Suppliers.memoize(() -> new SecureRandom().doubles(0, 10).findFirst().orElse(3.14));
  // These two messages are shared by the tariff and event schedule checks; each check writes both
  // into statusText.
  private String tariffScheduleMessage = "";
  private String customPeriodScheduleMessage = "";
  
  // Cache for resolveAbsoluteStartTime: recomputed when the month, the year or the months-back
  // setting changes.
  private int cachedMonthsBack = -1;
  
  private BAbsTime cachedTime = null;
  
  private BAbsTime cachedStartTime = null;
  
  //endregion Attribute(s)
  
  //region Private Class
  
  private RenameSubscriber sub = new RenameSubscriber();
  
  // Listens on the parent for renames; a renamed aggregator is unregistered and registered again
  // with AggregatorManager.
  static class RenameSubscriber extends Subscriber
  {
    @Override
    public void event(BComponentEvent event)
    {
      // Reacts only to a rename event whose slot holds an aggregator.
      if (event.getSlot().asProperty().getType().equals(BMeterAggregator.TYPE) &&
          event.getId() == BComponentEvent.PROPERTY_RENAMED)
      {
        // The aggregator is fetched from the parent through the renamed slot.
        BMeterAggregator agg = (BMeterAggregator) event.getSourceComponent().get(event.getSlot().asProperty());
        AggregatorManager.unregisterAgg(agg);
        AggregatorManager.registerAgg(agg);
        
        agg.meterAggregatorRenamed();
      }
    }
  }
  
  //endregion Private Class

  //region ICoalesceable Implementation
  
  @Override
  public Object getCoalesceKey()
  {
    // Pending calculate invocations for the same aggregator share the uid as key.
    return getUid();
  }
  
  // When two invocations are coalesced, the later one is kept.
  @Override
  public ICoalesceable coalesce(ICoalesceable c)
  {
    // We always want to do the last calculate
    return c;
  }
  
  //endregion ICoalesceable Implementation
  
  //region Icon support
  @Override
  public final BFacets getSlotFacets(Slot slot)
  {
    // Display facets for aggrs only when normalisation function is not present
    if (
        getNormaliser().getChildren(BNormaliseFunction.class).length == 0 &&
        (slot == currentHour ||
         slot == lastHour ||
         slot == currentDay ||
         slot == lastDay ||
         slot == currentWeek ||
         slot == lastWeek ||
         slot == currentMonth ||
         slot == lastMonth ||
         slot == currentYear ||
         slot == lastYear ||
         slot == overall)
        )
    {
      // The aggregator's facets are shown on the statistic slots only when no normaliser function
      // is present.
      return getFacets();
    }
    
    return super.getSlotFacets(slot);
  }
  
  //endregion Icon support
  
  //region User Time Period
  public Optional<BEnumSchedule> getPeriodSchedule()
  {
    // An empty result covers every failure: an unset ord, an unresolved ord or a non-enum
    // schedule.
    try
    {
      BEnumSchedule schedule = (BEnumSchedule) this.getEventSchedule().resolve().get();
      return Optional.of(schedule);
    }
    catch (Exception e)
    {
      return Optional.empty();
    }
  }
  
  private void validateUserTimePeriod()
  {
    this.isUserTimePeriodScheduleValid();
  }
  
  public boolean isUserTimePeriodScheduleValid()
  {
    
    // An unset event ord clears the period message and rewrites the status text, the same pattern
    // isScheduleValid uses for the tariff.
    if (getEventSchedule().equals(BOrd.NULL))
    {
      customPeriodScheduleMessage = "";
      setStatusText(customPeriodScheduleMessage.concat(System.getProperty("line.separator")).concat(this.tariffScheduleMessage));
      return false;
    }
    boolean isTimePeriodValid = false;
    
    try
    {
      BEnumSchedule schedule = (BEnumSchedule) this.getEventSchedule().resolve().get();
      // The schedule is valid only when its default output's range is not the default range.
      BDynamicEnum def = (BDynamicEnum) schedule.getDefaultOutput().getNvalue();
      if (!def.getRange().equals(BEnumRange.DEFAULT))
      {
        
        customPeriodScheduleMessage = "";
        isTimePeriodValid = true;
      }
      else
      {
        customPeriodScheduleMessage = "Event schedule : Incomplete, default Enum value not set!";
      }
    }
    catch (Exception e)
    {
      // Any failure in resolving or casting is reported as a wrong schedule type.
      customPeriodScheduleMessage = "Event schedule : Wrong schedule type : EnumSchedule required!";
    }
    setStatusText(customPeriodScheduleMessage.concat(System.getProperty("line.separator")).concat(this.tariffScheduleMessage));
    
    return isTimePeriodValid;
  }
  
  private TimeSeries calculatePeriod(TimeSeries series, BCustomPeriod userPeriod)
  {
    // Returns the points of the series that fall in the period window and whose event schedule
    // output matches the period's event.
    double integrityThreshold = getDataQualityAlarms().getMinimumIntegrity() / 100.0;
    int tolerance = getDataQualityAlarms().getIntervalTolerance();
    TimeSeries calculatedResult = new TimeSeries(tolerance,integrityThreshold);
    BEnumSchedule schedule = null;
    try
    {
      schedule = (BEnumSchedule) this.getEventSchedule().resolve().get();
    }
    catch (Exception e)
    {
      EvLog.trace(logPrefix() + " | Tariff schedule : Invalid scheduler type selected ! Required NumericScheduler");
      this.setStatusText("Invalid scheduler type selected ! Required NumericScheduler".concat(System.getProperty("line.separator")).concat(this.tariffScheduleMessage));
      return calculatedResult;
    }
  
    
    BAbsTime startTime = userPeriod.getPeriod().getStartTime(BAbsTime.now());
    
    BAbsTime endTime = userPeriod.getPeriod().getEndTime(BAbsTime.now());

    // An unset start means from the series start; an unset end means up to now.
    startTime = startTime.equals(BAbsTime.NULL) ? BAbsTime.make(series.getStartTime()) : startTime;
    endTime = endTime.equals(BAbsTime.NULL) ? BAbsTime.now() : endTime;
  
    if (startTime.isAfter(endTime))
    {
      EvLog.trace(String.format("%s | Start time must be before end time : %s",logPrefix(),userPeriod,getDisplayName(BasicContext.NULL)));
      return calculatedResult;
    }
  
    // The window is applied before the per-point schedule lookup.
    series = series.filter(startTime.getMillis(), endTime.getMillis());
  
    int size = series.size();
    for (int i = 0; i < size; i++)
    {
      long timeStamp = series.getTimestamp(i);
      double value = series.getValue(i);
      BAbsTime valueTime = BAbsTime.make(timeStamp);
      // Example: a period for event ordinal 2 keeps a 14:00 point only when the schedule outputs
      // ordinal 2 at 14:00.
      BDynamicEnum scheduledEvent = (BDynamicEnum) schedule.getOutput(valueTime).getNvalue();
      if (scheduledEvent.getOrdinal() == userPeriod.getEvent().getOrdinal())
      {
        calculatedResult.add(timeStamp, value);
      }
      
    }
    
    return calculatedResult;
  }
  //endregion User Time Period
  
  public void doUpdateScalingFactors()
  {
    // Without an imported CSV file and table the action only logs; otherwise each meter's units
    // are refreshed and looked up in the table.
    BN4EnergyManager service = (BN4EnergyManager) Sys.getService(BN4EnergyManager.TYPE);
  
    if(service.getScalingFactorCsvFile().equals(BOrd.NULL) || service.getScalingFactorImport().equals(""))
    {
      EV.LOG.log(Level.SEVERE, "Import scaling factors to use this action.");
    }
    else
    {
      String scalingFactorImport = service.getScalingFactorImport();
      JSONArray scalingFactorArray = new JSONArray(scalingFactorImport);
  
      BMeter[] meters = getMeters();
      for(BMeter meter : meters)
      {
        meter.doUpdateUnits();
        String meterUnits = meter.getUnits();
        double scalingFactor = returnScalingFactorForUnits(scalingFactorArray, meterUnits);
        // The -1.0 return means no row matched, and the meter's factor is left unchanged.
        if(Utils.isEqual(scalingFactor, -1.0))
        {
          EV.LOG.log(Level.SEVERE, "Units not found, scaling factor has not been changed.");
        }
        else
        {
          meter.setScalingFactor(scalingFactor);
        }
      }
    }
  
  }
  
  // Returns the factor from the first row whose aggregatorUnit equals this aggregator's units and
  // whose meterUnit equals the meter's units, for example aggregator kWh with meter Wh.
  public double returnScalingFactorForUnits(JSONArray scalingFactorArray, String meterUnits)
  {
    for (int i = 0; i < scalingFactorArray.length(); i++)
    {
      JSONObject scalingObject = scalingFactorArray.getJSONObject(i);
      String aggregatorUnit = scalingObject.getString("aggregatorUnit");
      String meterUnit = scalingObject.getString("meterUnit");
      double scalingFactor = scalingObject.getDouble("scalingFactor");
      if (this.getUnits().equals(aggregatorUnit) && meterUnit.equals(meterUnits))
      {
        return scalingFactor;
      }
    }
    return -1.0;
  }
  
  public final String logPrefix()
  {
    // Handle and name, used as a prefix in log messages.
    return String.format("%s | %s | ", getHandle(), getName());
  }
  
  // The area comes from the related site; without one an exception is thrown.
  public double getSiteArea()
  {
    Optional<BSite> site = getSite();
    if (site.isPresent())
    {
      return site.get().getArea();
    }
    else
    {
      throw new RuntimeException("Site Not Found");
    }
  }
  
  public String getSiteAreaUnit()
  {
    Optional<BSite> site = getSite();
    if (site.isPresent())
    {
      return site.get().getNormalisedUnits();
    }
    else
    {
      throw new RuntimeException("Site not Found!!");
    }
  }
  
  // The ALL label means no lower bound; other labels map to a months-back count, and the start is
  // recomputed only when the cache key changes.
  public BAbsTime resolveAbsoluteStartTime()
  {
    String startTimeStr = resolveCalculateTimeWindow();
    if (startTimeStr.equals(AggregatorStartTime.ALL.getLabel())) { return BAbsTime.DEFAULT; }
    
    BAbsTime currTime = BAbsTime.now();
    
    int monthsBack = AggregatorStartTime.getMonthsBack(startTimeStr);
    if (cachedTime == null || cachedStartTime == null ||
        cachedTime.getMonth() != currTime.getMonth() ||
        cachedTime.getYear() != currTime.getYear() ||
        cachedMonthsBack != monthsBack)
    {
      cachedStartTime = computeStartTime(currTime, AggregatorStartTime.getMonthsBack(startTimeStr));
      cachedTime = currTime;
      cachedMonthsBack = monthsBack;
    }
    return cachedStartTime;
  }
  
  // Example: current month March (3) and 5 months back gives -2, which wraps to 10 in the previous
  // year, so the start is 1 October at midnight; the wrap adjusts the year once.
  private BAbsTime computeStartTime(BAbsTime currTime, int monthsBack)
  {
    if (monthsBack == -1)
    {
      return BAbsTime.DEFAULT;
    }
    
    int currentMonth = currTime.getMonth().getMonthOfYear();
    
    int currentYear = currTime.getYear();
    
    int startMonth = currentMonth - monthsBack;
    int startYear = currentYear;
    
    if (startMonth <= 0)
    {
      startMonth = 12 + startMonth;
      startYear = startYear - 1;
    }
    
    // getMonthOfYear counts from 1 while BMonth.make takes a zero-based ordinal, hence startMonth
    // - 1.
    return BAbsTime.make(startYear,
        BMonth.make(startMonth - 1),
        1,
        0,
        0,
        0,
        0);
  }

  public String resolveCalculateTimeWindow()
  {
    // The selected label is compared with the unescaped inherit label; a match uses the static
    // service default.
    String currentTimeWindowStr = getComputeTimeWindow().toString();
    if (Objects.equals(currentTimeWindowStr,SlotPath.unescape(AggregatorStartTime.INHERIT_FROM_SERVICE.getLabel()))) {
      return serviceComputeWindow;
    }

    return currentTimeWindowStr;
  }

  public String resolveCalculateInterval()
  {
    String calculateIntervalStr = getCalculateInterval().toString();
    if (Objects.equals(calculateIntervalStr,SlotPath.unescape(AggregatorCalculateInterval.INHERIT_FROM_SERVICE.getLabel()))) {
      return serviceCalculateInterval;
    }

    return calculateIntervalStr;
  }

  // Static defaults shared by every aggregator set to inherit from the service;
  // setDefaultCalculateInterval and setDefaultComputeWindow replace them for all aggregators at
  // once.
  private static String serviceCalculateInterval = AggregatorCalculateInterval.QUARTER_HOUR.getLabel();

  private static String serviceComputeWindow =  AggregatorStartTime.ALL.getLabel();

  public static void setDefaultCalculateInterval(String interval){
    serviceCalculateInterval = interval;
  }

  public static void setDefaultComputeWindow(String timePeriod){
    serviceComputeWindow = timePeriod;
  }
}
