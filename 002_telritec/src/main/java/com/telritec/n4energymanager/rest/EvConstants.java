/*
 * Shared integer codes and JSON key names for the REST protocol; EvCodec implements this interface
 * to use them without qualification.
 */
package com.telritec.n4energymanager.rest;

public interface EvConstants
{
  int UNKNOWN_EV_PROTOCOL = -1;
  int EV_PROTOCOL_V1 = 1;
  int INVALID_URL = 2;
  int GET_STATION_NAME = 3;

  int EV_PROTOCOL_V2 = 4;
  int GET_METER_TREE = 18;
  int GET_SCHEDULE_TREE = 19;

  int GET_ALL_AGGREGATORS = 20;
  int GET_METER_AGG_BY_UID = 21;
  int GET_METER_AGG_BY_ORD = 22;
  /**
   * Error codes share one numeric space with request codes, so 23 sits between the request codes
   * 22 and 24.
   */
  int ERROR_AGG_NOT_FOUND = 23;
  int GET_METER_AGG_HISTORIES = 24;
  int GET_AGGREGATOR_DATA = 25;
  int ERROR_HISTORY_NOT_FOUND = 26;
  /**
   * Given 33, the value after GET_AGGREGATORS_DATA_EXT, so it does not clash with the request
   * codes 27 to 32 listed below it.
   */
  int ERROR_SITE_AREA_MISSING = 33;
  int GET_MENU_FILE = 27;
  int GET_SCHEDULE_DATA = 28;
  int GET_REGRESSION_DATA = 29;
  int GET_ML_DATA = 30;
  int GET_ESTATE_DATA = 31;
  int GET_AGGREGATORS_DATA_EXT = 32;

  // UID errors
  int ERROR_UID_CHANGED_SAME_PATH_ORD = 50;
  int ERROR_ORD_CHANGED_SAME_UID = 51;

  String NEQL_QUERY = "neqlQuery";
  String JSON_AGG_ORD_LIST_KEY = "aggOrdList";

  String JSON_X_NORRMALISER = "xAxisNormaliser";
  String JSON_Y_NORRMALISER = "yAxisNormaliser";
  String JSON_AGG_UID_KEY = "uid";
  String JSON_ORD_KEY = "ord";
  String JSON_ACTIVE_ORD_KEY = "activeOrd";
  String JSON_AGG_COST_KEY = "cost";
  String JSON_AGG_AGGREGATE_RESULT = "aggregate";
  String JSON_AGG_PROPERTIES_KEY = "properties";
  String JSON_AGG_HISTORIES_KEY = "histories";
  String JSON_AGG_HIS_DATA_TYPE_KEY = "type";
  String JSON_AGG_HIS_DATA_KEY = "data";
  /**
   * The only type value hisRead writes.
   */
  String JSON_AGG_HIS_DATA_TYPE_NUMERIC = "N";
  String JSON_AGG_HIS_FACETS_KEY = "facets";
  String JSON_AGG_HIS_TZ_ID_KEY = "tz";
  String JSON_AGG_HIS_COUNT = "count";
  String JSON_AGG_HIS_INTEGRITY = "integrity";
  String JSON_START_TIME_KEY = "start";
  String JSON_END_TIME_KEY = "end";
  String JSON_AGG_HISTORY_INTERVAL = "interval";
  String JSON_AGG_HISTORY_PERIOD = "period";
  /**
   * The presence of this key is what EvCodec.isError tests.
   */
  String JSON_ERROR_CODE_KEY = "error";
  String JSON_ERROR_MESSAGE_KEY = "msg";
  /**
   * Has the same text as JSON_ORD_KEY, so error objects and meter objects both use "ord".
   */
  String JSON_ERROR_ORD_KEY = "ord";
}
