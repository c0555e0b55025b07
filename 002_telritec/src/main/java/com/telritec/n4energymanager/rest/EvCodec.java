/*
 * Turns station data (meter aggregators, histories and control schedules) into JSON for the REST
 * layer. Most failure paths return the object built by sendError, which holds an error code and
 * message, so callers test a result with isError rather than catching exceptions. hisReadEvDb and
 * getNormalisedAggData query a BMeterAggregator; the normalised path reads fixed periods through
 * getCachedValue and builds each axis with getNormalisedValue and getNormalisedUnit. hisRead
 * resolves a history ord and runs a time query, while encodeSchedule walks a control schedule's
 * events between two times through writeScheduleEntry. No state is kept between calls.
 */
package com.telritec.n4energymanager.rest;

import com.telritec.energyvision.aggregator.AggregatorResult;
import com.telritec.energyvision.aggregator.IntegritySeries;
import com.telritec.energyvision.aggregator.Interval;
import com.telritec.n4energymanager.license.BFeatureName;
import com.telritec.n4energymanager.license.BLicenseManager;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.meterTree.BSiteHierarchy;
import com.telritec.n4energymanager.meteraggregator.AggregatorManager;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.meteraggregator.NormaliserType;
import com.telritec.n4energymanager.meteraggregator.QueryResult;
import com.telritec.n4energymanager.meteraggregator.TimePeriod;
import com.telritec.n4energymanager.meteraggregator.enums.BAggregatorModeEnum;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.EvLog;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BIHistory;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BControlSchedule;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;
import javax.baja.units.BUnit;
import javax.baja.user.BUser;
import javax.baja.util.BUuid;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Implements EvConstants so its error codes and JSON keys can be used without qualification; every
 * member is static.
 */
public final class EvCodec implements EvConstants
{
  /**
   * Private so the class cannot be instantiated.
   */
  private EvCodec()
  {
  }

  public static final String SITE_AREA_NOT_FOUND = "Site area not found";

  /**
   * Ends with a space because callers append the history id or aggregator uid directly, giving
   * "History not found <id>".
   */
  public static final String HISTORY_NOT_FOUND = "History not found ";

  /**
   * Key for the single rolled-up value written by hisReadEvDb when aggregateRollup is true.
   */
  public static final String VALUE_COL_NAME = "value";

  /**
   * Builds a JSON array string with one object per registered aggregator, each holding its uid, an
   * absolute ord and its display name.
   */
  public static String getAllMeters()
  {
    Collection agms = AggregatorManager.getAllAggregators();

    JSONArray allAggs = new JSONArray();
    for(Object agm : agms)
    {
      // The collection is untyped, so each element is cast to AggEntry here; any other element
      // type would throw ClassCastException.
      AggregatorManager.AggEntry e = (AggregatorManager.AggEntry) agm;
      HashMap dataMap = new HashMap(3);
      dataMap.put(JSON_AGG_UID_KEY, e.getUid());
      // Prefixes the stored ord with "station:|", so a slot path such as slot:/a is sent as
      // station:|slot:/a.
      dataMap.put(JSON_ORD_KEY, "station:|" + e.getOrd());
      dataMap.put("name", e.getAgg().getDisplayName(new BasicContext()));
      allAggs.put(dataMap);
    }
    return allAggs.toString();
  }

  /**
   * Get the Json meter tree as a Json string
   *
   * @return the Json string, "{}" if the meter tree is hidden
   */
  public static String getMeterTree(BUser user)
  {
    // The manager service is looked up through an Optional; when it is absent, a -1 error is
    // returned instead of a tree.
    if(BN4EnergyManager.get().isPresent())
    {
      BN4EnergyManager ev = BN4EnergyManager.get().get();

      // A hidden tree is reported as an empty object, not as an error, so clients see no meters
      // rather than a failure.
      if(ev.getHideMeterTree())
      {
        return "{}";
      }

      final BSiteHierarchy siteHierarchy;
      try
      {
        siteHierarchy = ev.getSiteHierarchy();
        // The tree is rebuilt before getJsonMeterTree is called, so each request serialises a
        // freshly built tree.
        siteHierarchy.rebuildMeterTree();
        return siteHierarchy.getJsonMeterTree(user).toString();
      }
      catch(Exception e)
      {
        // The exception is logged only at trace level and replaced by a generic -1 error string.
        ApiUtil.LOG.trace("", e);
        return sendError(-1, "Error creating meter tree");
      }
    }
    return sendError(-1, "Cannot find energy vision service");
  }


  /**
   * Get the Json schedule tree as a Json string
   *
   * @return the Json string
   */
  public static String getScheduleTree(BUser user)
  {
    // Unlike getMeterTree, this path has no hide check and does not rebuild the hierarchy before
    // serialising.
    if(BN4EnergyManager.get().isPresent())
    {
      BN4EnergyManager ev = BN4EnergyManager.get().get();
      try
      {
        return ev.getSiteHierarchy().getJsonScheduleTree(user).toString();
      }
      catch(Exception e)
      {
        ApiUtil.LOG.trace("", e);
        return sendError(-1, "Error creating meter tree");
      }
    }
    return sendError(-1, "Cannot find energy vision service");
  }

  /**
   * Returns the error as a string; for example, sendError(23, "Aggregator Not Found") yields an
   * object with error 23 and msg "Aggregator Not Found".
   */
  public static String sendError(int error, String msg)
  {
    JSONObject data = new JSONObject();
    data.put(JSON_ERROR_CODE_KEY, error);
    data.put(JSON_ERROR_MESSAGE_KEY, msg);
    return data.toString();
  }

  /**
   * Also adds the ord under the "ord" key, the same key name that getAllMeters uses for a meter's
   * ord.
   */
  public static String sendError(int error, String msg, String ord)
  {
    JSONObject data = new JSONObject();
    data.put(JSON_ERROR_CODE_KEY, error);
    data.put(JSON_ERROR_MESSAGE_KEY, msg);
    data.put(JSON_ERROR_ORD_KEY, ord);
    return data.toString();
  }

  public static boolean isError(JSONObject obj)
  {
    // Any object that has an "error" key counts as an error, whatever its value.
    return obj.has(JSON_ERROR_CODE_KEY);
  }

  public static int getErrorCode(JSONObject obj)
  {
    // Call only after isError returns true, since the code key must be present to be read.
    return obj.getInt(JSON_ERROR_CODE_KEY);
  }

  public static String getErrorMsg(JSONObject obj)
  {
    return obj.getString(JSON_ERROR_MESSAGE_KEY);
  }

  public static String getAggHistories(String uid)
  {
    // A null entry means no registered aggregator has this uid.
    AggregatorManager.AggEntry agg = AggregatorManager.getAggByUid(uid);
    if(agg == null)
    {
      return sendError(ERROR_AGG_NOT_FOUND, "Aggregator Not Found");
    }
    // the histories map is currently always returned empty
    Map historyIds = new HashMap();

    JSONObject data = new JSONObject();
    data.put(JSON_AGG_HISTORIES_KEY, historyIds);
    return data.toString();
  }

  /**
   * Query aggregator data and encode it as a JSON object
   *
   * @return The json object
   */
  public static JSONObject hisReadEvDb(BMeterAggregator meterAggregator, final long queryStart,
                                       final long queryEnd, Interval interval, boolean shouldCalculateCost,
                                       boolean aggregateRollup)
  {
    // The uid is checked first, so no query is run for an aggregator without one.
    BUuid uid = meterAggregator.getUid();

    if(uid == null)
    {
      EvLog.trace(HISTORY_NOT_FOUND + uid);
      // The error string is parsed back into a JSONObject so that error and data results share one
      // return type.
      return new JSONObject(sendError(ERROR_HISTORY_NOT_FOUND, HISTORY_NOT_FOUND + uid));
    }

    QueryResult queryResult;
    try
    {
      // Any query exception is logged at error level and reported as ERROR_HISTORY_NOT_FOUND.
      queryResult = meterAggregator.query(queryStart, queryEnd, interval, shouldCalculateCost);
    }
    catch(Exception e)
    {
      EvLog.error("Failed to query aggregator:", e);
      return new JSONObject(sendError(ERROR_HISTORY_NOT_FOUND, HISTORY_NOT_FOUND + uid));
    }

    AggregatorResult series = queryResult.getSeries();

    String units = meterAggregator.getUnits();

    // Requires the manager service to be present, because Optional.get throws
    // NoSuchElementException when it is empty.
    BN4EnergyManager service = (BN4EnergyManager) BN4EnergyManager.get().get();
    BUnit currency = service.getCurrency();
    // A NULL currency unit gives a null symbol, and that null is written as both currency and, for
    // cost queries, units.
    String currencySymbol = currency.equals(BUnit.NULL) ? null : currency.getSymbol();


    if(shouldCalculateCost)
    {
      // For cost queries the unit label becomes the currency symbol, replacing the aggregator's
      // own units.
      units = currencySymbol;
    }
    // HTML-escapes the label, so for example "m³" is sent as "m&sup3;".
    units = StringEscapeUtils.escapeHtml4(units);

    BAggregatorModeEnum aggregatorMode = meterAggregator.getAggregatorMode();

    JSONObject response = new JSONObject();

    BLicenseManager licenceManager = service.getLicenseManager();

    JSONObject enabledFeatures = new JSONObject();
    // Licence flags are sent with every response so the client can enable or disable data-quality
    // and ET analysis features.
    enabledFeatures.put("dq", licenceManager.canUseFeature(BFeatureName.dataQuality).getBoolean());
    enabledFeatures.put("etAnalysis", licenceManager.canUseFeature(BFeatureName.etAnalysis).getBoolean());
    response.put("enabledFeatures", enabledFeatures);

    if(aggregateRollup)
    {
      double value;
      // For a series of 2, 4 and 6, average mode returns the mean 4 and every other mode returns
      // the sum 12.
      if(aggregatorMode.equals(BAggregatorModeEnum.average))
      {
        value = series.mean();
      }
      else
      {
        value = series.sum();
      }
      response.put(VALUE_COL_NAME, value);
    }
    else
    {
      // Without rollup the whole series is sent under "data" instead of a single value.
      JSONArray data = new JSONArray(series.toJSONArray());
      response.put("data", data);
    }

    // Offline, inactive and integrity fields are added only when the data-quality feature is
    // licensed, and integrity also requires an IntegritySeries.
    if(licenceManager.canUseFeature(BFeatureName.dataQuality).getBoolean())
    {
      response.put("offline", queryResult.getOffline());
      response.put("inactive", queryResult.getInactive());
      if(series instanceof IntegritySeries)
      {
        response.put("integrity", ((IntegritySeries) series).getOverallIntegrity());
      }
    }

    ApiUtil.LOG.trace(response.toString());
    String color = meterAggregator.getColor().encodeToString();
    // These keys are added in both branches; startTs echoes queryStart in milliseconds, and
    // lastCalculated is also in milliseconds.
    return response.put("units", units)
      .put("currency", currencySymbol)
      .put("tz", series.getTimezone().getId())
      .put("lastCalculated", meterAggregator.getLastCalculated().getMillis())
      .put("color", color)
      .put("startTs", queryStart);
  }

  /**
   * Method to get aggregator data that is normalised against site area or cost
   */
  public static JSONObject getNormalisedAggData(BMeterAggregator meterAggregator, final long queryStart,
                                                final long queryEnd, TimePeriod timePeriod, Interval interval,
                                                String xAxisNormaliser, String yAxisNormaliser)
  {
    BUuid uid = meterAggregator.getUid();

    if(uid == null)
    {
      EvLog.trace(HISTORY_NOT_FOUND + uid);
      return new JSONObject(sendError(ERROR_HISTORY_NOT_FOUND, HISTORY_NOT_FOUND + uid));
    }

    JSONObject response = new JSONObject();

    // get the output and cost values
    double aggCostOut = -1;
    double aggOutput;
    // Stays 0 unless an axis uses area; a zero read from the aggregator is rejected below.
    double siteArea = 0;
    // valueOf throws IllegalArgumentException for an unknown name, and that exception is not
    // caught in this method.
    final NormaliserType xNormaliser = NormaliserType.valueOf(xAxisNormaliser);
    final NormaliserType yNormaliser = NormaliserType.valueOf(yAxisNormaliser);

    // A RANDOM period is queried live over queryStart to queryEnd, while fixed periods read the
    // aggregator's cached totals.
    if(timePeriod == TimePeriod.RANDOM)
    {
      QueryResult queryResult;
      try
      {
        queryResult = meterAggregator.query(queryStart, queryEnd, interval, false);
      }
      catch(Exception e)
      {
        EvLog.error("Failed to query aggregator:", e);
        return new JSONObject(sendError(ERROR_HISTORY_NOT_FOUND, HISTORY_NOT_FOUND + uid));
      }
      AggregatorResult series = queryResult.getSeries();
      // Only index 0 of the returned series is read as the output total.
      aggOutput = series.getValue(0);
    }
    else
    {
      aggOutput = getCachedValue(meterAggregator, timePeriod, false);
    }

    if(xNormaliser.containsCost() || yNormaliser.containsCost())
    {
      if(timePeriod == TimePeriod.RANDOM)
      {
        QueryResult costQueryResult;
        try
        {
          // Cost needs a second query over the same range with cost calculation turned on.
          costQueryResult = meterAggregator.query(queryStart, queryEnd, interval, true);
        }
        catch(Exception e)
        {
          EvLog.error("Failed to query aggregator:", e);
          return new JSONObject(sendError(ERROR_HISTORY_NOT_FOUND, HISTORY_NOT_FOUND + uid));
        }
        AggregatorResult costSeries = costQueryResult.getSeries();
        aggCostOut = costSeries.getValue(0);
      }
      else
      {
        aggCostOut = getCachedValue(meterAggregator, timePeriod, true);
      }
    }

    if(xNormaliser.constainsArea() || yNormaliser.constainsArea())
    {
      try
      {
        siteArea = meterAggregator.getSiteArea();
        // A zero area is rejected here, before it can reach the division in getNormalisedValue.
        if(Double.compare(siteArea, 0) == 0)
        {
          return new JSONObject(sendError(ERROR_SITE_AREA_MISSING, SITE_AREA_NOT_FOUND + uid));
        }
      }
      catch(Exception e)
      {
        EvLog.error(meterAggregator.logPrefix() + e);
        return new JSONObject(sendError(ERROR_SITE_AREA_MISSING, SITE_AREA_NOT_FOUND + uid));
      }
    }

    String aggOrd = meterAggregator.getSlotPathOrd().toString();
    String aggName = meterAggregator.getDisplayName(null);

    // Any exception while building units or values, including an unknown normaliser, is reported
    // as ERROR_SITE_AREA_MISSING.
    try
    {
      String xUnits = getNormalisedUnit(xNormaliser, meterAggregator);
      String yUnits = getNormalisedUnit(yNormaliser, meterAggregator);

      // For example, OUT_PER_AREA with an output of 500 and an area of 250 gives an x or y value
      // of 2.
      double xValue = getNormalisedValue(xNormaliser, aggOutput, aggCostOut, siteArea);
      double yValue = getNormalisedValue(yNormaliser, aggOutput, aggCostOut, siteArea);

      return response.put("x", xValue)
        .put("y", yValue)
        .put("name", aggName)
        .put("ord", aggOrd)
        .put("xUnits", xUnits)
        .put("yUnits", yUnits);
    }
    catch(Exception e)
    {
      return new JSONObject(sendError(ERROR_SITE_AREA_MISSING, SITE_AREA_NOT_FOUND + uid));
    }
  }

  /**
   * Method to get the cached value for a the current day, last day, last month etc
   */
  public static double getCachedValue(BMeterAggregator meterAggregator, TimePeriod timePeriod,
                                      boolean shouldCalculateCost)
  {
    // The cost branch reads the cost component's period totals, and the other branch reads the
    // aggregator's output totals.
    if(shouldCalculateCost)
    {
      double aggCostOut = 0;

      switch(timePeriod)
      {
        case DAY:
          aggCostOut = meterAggregator.getCostComponent().getCurrentDayCost().getValue();
          break;
        case WEEK:
          aggCostOut = meterAggregator.getCostComponent().getCurrentWeekCost().getValue();
          break;
        case MONTH:
          aggCostOut = meterAggregator.getCostComponent().getCurrentMonthCost().getValue();
          break;
        case YEAR:
          aggCostOut = meterAggregator.getCostComponent().getCurrentYearCost().getValue();
          break;
        case LAST_DAY:
          aggCostOut = meterAggregator.getCostComponent().getLastDayCost().getValue();
          break;
        case LAST_WEEK:
          aggCostOut = meterAggregator.getCostComponent().getLastWeekCost().getValue();
          break;
        case LAST_MONTH:
          aggCostOut = meterAggregator.getCostComponent().getLastMonthCost().getValue();
          break;
        // The default covers LAST_YEAR and every other value, including RANDOM, so those all
        // return last year's cost.
        default:
          aggCostOut = meterAggregator.getCostComponent().getLastYearCost().getValue();
          break;
      }

      return aggCostOut;
    }

    double aggOutput = 0;
    switch(timePeriod)
    {
      case DAY:
        aggOutput = meterAggregator.getCurrentDay().getValue();
        break;
      case WEEK:
        aggOutput = meterAggregator.getCurrentWeek().getValue();
        break;
      case MONTH:
        aggOutput = meterAggregator.getCurrentMonth().getValue();
        break;
      case YEAR:
        aggOutput = meterAggregator.getCurrentYear().getValue();
        break;
      case LAST_DAY:
        aggOutput = meterAggregator.getLastDay().getValue();
        break;
      case LAST_WEEK:
        aggOutput = meterAggregator.getLastWeek().getValue();
        break;
      case LAST_MONTH:
        aggOutput = meterAggregator.getLastMonth().getValue();
        break;
      // The default covers LAST_YEAR and every other value, including RANDOM, so those all return
      // last year's output.
      default:
        aggOutput = meterAggregator.getLastYear().getValue();
        break;
    }
    return aggOutput;
  }

  /**
   * Picks one of the three inputs or divides two of them; for example, COST_PER_AREA with a cost
   * of 120 and an area of 60 gives 2.
   */
  public static double getNormalisedValue(NormaliserType normaliser, double aggOutput, double aggCostOut,
                                          double siteArea)
  {
    double finalOutput;
    switch(normaliser)
    {
      case OUT:
        finalOutput = aggOutput;
        break;
      case COST:
        finalOutput = aggCostOut;
        break;
      case AREA:
        finalOutput = siteArea;
        break;
      case OUT_PER_AREA:
        // A zero divisor does not throw here; double division yields Infinity or NaN.
        finalOutput = aggOutput / siteArea;
        break;
      case OUT_PER_COST:
        finalOutput = aggOutput / aggCostOut;
        break;
      case COST_PER_AREA:
        finalOutput = aggCostOut / siteArea;
        break;
      default:
        throw new RuntimeException("In valid Normaliser");
    }

    return finalOutput;
  }

  /**
   * Builds the label to match getNormalisedValue; for example, OUT_PER_AREA with units "kWh" and
   * area unit "m2" gives "kWh/m2".
   */
  public static String getNormalisedUnit(NormaliserType normaliser, BMeterAggregator aggregator)
  {
    String units;
    switch(normaliser)
    {
      case OUT:
        units = aggregator.getUnits().toString();
        break;
      case COST:
        // Uses the currency unit's toString, whereas hisReadEvDb sends the unit's symbol.
        units = BN4EnergyManager.get().get().getCurrency().toString();
        break;
      case AREA:
        units = aggregator.getSiteAreaUnit();
        break;
      case OUT_PER_AREA:
        units = aggregator.getUnits().toString() + "/" + aggregator.getSiteAreaUnit();
        break;
      case OUT_PER_COST:
        units = aggregator.getUnits().toString() + "/" +
          BN4EnergyManager.get().get().getCurrency().toString();
        break;
      case COST_PER_AREA:
        units = BN4EnergyManager.get().get().getCurrency().toString() + "/"
          + aggregator.getSiteAreaUnit();
        break;
      default:
        throw new RuntimeException("In valid Normaliser");
    }

    return units;

  }


  /**
   * Get history data from n4 timeline as JSON array
   *
   * @param hisId     history identifier
   * @param startTime perform ISO query to get data starting at startTime
   * @param endTime   perform ISO query to get data ending at endTime
   * @return The json object
   */
  public static JSONObject hisRead(String hisId, String startTime, String endTime)
  {
    ApiUtil.LOG.trace("EvCodec.hisRead");
    // Both times must be non-null, because they are trimmed before any check.
    startTime = startTime.trim();
    endTime = endTime.trim();
    ApiUtil.LOG.trace("startTime = " + startTime);
    BObject resolvedObj = null;

    try
    {
      // Resolution failures are only logged, leaving resolvedObj null, which fails the instanceof
      // check below.
      resolvedObj = BOrd.make(hisId).get(Sys.getStation());
    }
    catch(Exception e)
    {
      ApiUtil.LOG.trace(e.getMessage(), e);
    }
    ApiUtil.LOG.trace("resolvedObj = " + resolvedObj);
    // Covers both a failed resolve and an ord that points at something other than a history.
    if(!(resolvedObj instanceof BIHistory))
    {
      ApiUtil.LOG.trace(HISTORY_NOT_FOUND + hisId);
      return new JSONObject(sendError(ERROR_HISTORY_NOT_FOUND, HISTORY_NOT_FOUND + hisId));
    }

    BIHistory history = (BIHistory) resolvedObj;

    ApiUtil.LOG.trace("history = " + history);

    BHistoryConfig config = history.getConfig();

    String tz = config.getTimeZone().getId();
    // The type is always reported as numeric, whatever the history holds.
    String dataType = JSON_AGG_HIS_DATA_TYPE_NUMERIC;
    JSONObject obj = new JSONObject();
    obj.put(JSON_AGG_HIS_DATA_TYPE_KEY, dataType);
    obj.put(JSON_AGG_HIS_TZ_ID_KEY, tz);
    try
    {
      // An IOException while encoding the facets is logged, and the facets key is then left out of
      // the response.
      String facets = ((BFacets) config.get("valueFacets")).encodeToString();
      obj.put(JSON_AGG_HIS_FACETS_KEY, facets);
    }
    catch(IOException e)
    {
      ApiUtil.LOG.trace(e.getMessage(), e);
    }

    BAbsTime start = null;
    BAbsTime end = null;
    try
    {
      start = BAbsTime.make(startTime);
      // The literal "null", in any case, as the end time means now.
      if("null".equalsIgnoreCase(endTime))
      {
        end = BAbsTime.now();
      }
      else
      {
        end = BAbsTime.make(endTime);
      }
    }
    catch(IOException e)
    {
      ApiUtil.LOG.trace(e.getMessage(), e);
      // A start or end string that cannot be parsed produces a -1 error naming both inputs.
      return new JSONObject(sendError(-1, "Invalid time " + startTime + " - " + endTime));
    }

    // The count written next is the length of the converted array, so it always matches the data
    // sent.
    JSONArray historyTableToJSON = ApiUtil.historyTableToJSON(EV.getDbConnection().timeQuery(history, start, end));
    obj.put(JSON_AGG_HIS_COUNT, historyTableToJSON.length());
    obj.put(JSON_AGG_HIS_DATA_KEY, historyTableToJSON);

    ApiUtil.LOG.trace("EvCodec.hisRead.end");
    return obj;
  }

  public static JSONObject encodeSchedule(BControlSchedule schedule, BAbsTime startTime, BAbsTime endTime,
                                          String id)
  {
    ApiUtil.LOG.trace("EvCodec.encodeSchedule");
    ApiUtil.LOG.trace("schedule = [" + schedule + "], startTime = [" + startTime + "], endTime = ["
      + endTime + "]");

    // Maps each event name to a meta object, so repeated values collapse into one key.
    Map eventsMap = new HashMap();

    JSONArray entries = new JSONArray();

    BStatusValue defaultOutput = schedule.getDefaultOutput();
    //encode default value first
    String defaultKey = "default";

    BValue v = defaultOutput.getValueValue();
    // A whole number here becomes, for example, "21.0", whereas writeScheduleEntry keys the same
    // value as "21".
    if(defaultOutput.getStatus().isNull())
    {
      eventsMap.put(defaultKey, getEventMeta("null"));
    }
    else if(v instanceof BNumber)
    {
      double numericValue = ((BNumber) v).getNumeric();
      String eventName = Double.toString(numericValue);
      eventsMap.put(defaultKey, getEventMeta(eventName));
    }
    else if(v instanceof BEnum)
    {
      eventsMap.put(defaultKey, getEventMeta(v.toString(schedule.getFacets())));
    }
    else
    {
      // For any other value type, only a log line is written and no default entry is added.
      EV.LOG.fine("type not supported " + v.getType());
    }

    //encode all values
    writeScheduleEntry(entries, startTime, schedule.getOutput(startTime), schedule.getDefaultOutput(), eventsMap,
      schedule.getFacets());

    // The entry at startTime has already been written, so the loop adds only the transitions after
    // it.
    BAbsTime time = startTime;
    // For a start of 00:00, an end of 24:00 and events at 08:00 and 18:00, the entries are 00:00,
    // 08:00, 18:00 and 24:00.
    while(time != null && time.isBefore(endTime))
    {
      time = schedule.nextEvent(time);
      // nextEvent can return null or a time at or after endTime, and neither must be written
      // inside the loop.
      if(time != null && time.isBefore(endTime))
      {
        writeScheduleEntry(entries, time, schedule.getOutput(time), schedule.getDefaultOutput(), eventsMap,
          schedule.getFacets());
      }
    }

    // The closing entry is written here; an event falling exactly on endTime is excluded by
    // isBefore, so it appears only once.
    writeScheduleEntry(entries, endTime, schedule.getOutput(endTime), schedule.getDefaultOutput(), eventsMap,
      schedule.getFacets());

    //construct JSON data
    JSONObject resp = new JSONObject();
    resp.put("id", id);
    resp.put("name", schedule.getDisplayName(new BasicContext()));
    resp.put("values", entries);
    resp.put("eventsMap", new JSONObject(eventsMap));

    return resp;
  }

  private static void writeScheduleEntry(JSONArray entries, BAbsTime time, BStatusValue currentValue,
                                         BStatusValue defaultValue, Map eventsMap, BFacets facets)
  {
    //get value and encode
    JSONObject entry = new JSONObject();
    entry.put("ts", time.encodeToString());

    // Value and status must both equal the default for the "default" marker, and that case adds
    // nothing to eventsMap.
    if(currentValue.getValueValue().equals(defaultValue.getValueValue())
      && currentValue.getStatus().equals(defaultValue.getStatus()))
    {
      entry.put("v", "default");
    }
    else
    {
      BValue v = currentValue.getValueValue();
      // A null status or a null value is both written and keyed as "null".
      if(currentValue.getStatus().isNull() || v.isNull())
      {
        entry.put("v", "null");
        eventsMap.put("null", getEventMeta("null"));

      }
      else if(v instanceof BNumber)
      {
        double numericValue = ((BNumber) v).getNumeric();
        entry.put("v", numericValue);
        // A whole number such as 21.0 is keyed as "21" and 21.5 as "21.5", while v keeps the
        // numeric value.
        if(Double.compare(numericValue % 1, 0) == 0)
        {
          String eventName = Long.toString((long) numericValue);
          eventsMap.put(eventName, getEventMeta(eventName));
        }
        else
        {
          String eventName = Double.toString(numericValue);
          eventsMap.put(eventName, getEventMeta(eventName));
        }
      }
      else if(v instanceof BEnum)
      {
        // An enum is sent as its ordinal, and the name shown for that ordinal key is the facet
        // text.
        int numericValue = ((BEnum) v).getOrdinal();
        entry.put("v", numericValue);
        eventsMap.put(Integer.toString(numericValue), getEventMeta(v.toString(facets)));

      }
      else
      {
        // For any other value type, the entry still gets its timestamp but no v.
        EV.LOG.fine("type not supported " + v.getType());
      }
    }
    // The entry is added in every branch, so each call appends exactly one element.
    entries.put(entry);
  }

  /**
   * Builds the meta object {"name": eventName} used as each eventsMap value.
   */
  private static JSONObject getEventMeta(String eventName)
  {
    JSONObject meta = new JSONObject();
    meta.put("name", eventName);
    return meta;
  }

  public static BAbsTime sanitiseTime(String time, BAbsTime fallback)
  {
    try
    {
      // Parse failures are logged, and the caller's fallback is returned unchanged.
      return BAbsTime.make(time);
    }
    catch(Exception e)
    {
      EV.logException(e);
      return fallback;
    }
  }

  public static boolean isValidTime(Long time)
  {
    // Zero is accepted and negatives are rejected; a null argument throws NullPointerException
    // when the Long is unboxed.
    return time >= 0;
  }
}
