/*
 * Static helpers for the REST layer. They read a servlet request body as a JSON object, turn a
 * Niagara history table into a JSON array of timestamp and value records, and map numeric protocol
 * codes to short phrases. The phrase map is declared above the static block, so it exists before
 * that block fills it when the class loads; codeToPhrase only reads it afterwards.
 */
package com.telritec.n4energymanager.rest;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.BufferedReader;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.log.Log;
import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BInteger;
import javax.servlet.http.HttpServletRequest;

/**
 * This API class designed to provide a web service in Niagara solution
 */
public final class ApiUtil implements EvConstants {
  private ApiUtil() {
  }

  /**
   * Get HttpServletRequest body in JSON format
   *
   * @param request - request from user
   * @return JSONObject
   */
  public static JSONObject getReqJSON(HttpServletRequest request) {

    StringBuilder jb = new StringBuilder();
    String line = null;

    // A length of zero, or -1 when the servlet does not know it, counts as no body, and the method
    // parses the empty object {} instead.
    if (request.getContentLength() > 0) {
      try {
        BufferedReader reader = request.getReader();

        // Lines are joined without separators. This is harmless for JSON, because line breaks
        // there are only whitespace between tokens.
        while ((line = reader.readLine()) != null) {
          jb.append(line);
        }
      } catch (Exception e) {
        LOG.trace(e.getMessage(), e);
        // Read failures are logged at trace level and rethrown unchecked, so callers get an
        // IllegalStateException that carries the original cause.
        throw new IllegalStateException("Failed to read the request body", e);
      }
      line = jb.toString();
    } else {
      line = "{}";
    }
    return new JSONObject(line);
  }


  /**
   * Private method to get a single record from BITable history
   *
   * @param columns - table columns
   * @param cur     - cursor
   * @return JSONObject from BITable history
   */
  private static JSONObject getJsonHistoryRecord(ColumnList columns, TableCursor cur) {
    JSONObject obj = new JSONObject();

    Column colVal = columns.get("value");
    Column colTime = columns.get("timestamp");
    // The timestamp cell is cast to BAbsTime and written under ts as its encoded string. The row's
    // value goes under v.
    obj.put("ts", ((BAbsTime) cur.cell(colTime)).encodeToString());

    String valueKey = "v";

    if (colVal.getType().is(BInteger.TYPE)) {
      BInteger integer = (BInteger) cur.cell(colVal);
      obj.put(valueKey, integer.getInt());
    } else if (colVal.getType().is(BDouble.TYPE)) {
      BDouble bDouble = (BDouble) cur.cell(colVal);
      double d = bDouble.getDouble();
      // NaN and infinities have no JSON literal, so they become JSON null.
      if (Double.isNaN(d) || Double.isInfinite(d)) {
        obj.put(valueKey, JSONObject.NULL);
      } else {
        // Rounds to one decimal place: 7.26 times 10 is 72.6, Math.round gives 73, and dividing by
        // 10.0 yields 7.3.
        obj.put(valueKey, Math.round(d * 10.0) / 10.0);
      }
    } else if (colVal.getType().is(BBoolean.TYPE)) {
      obj.put(valueKey, cur.cell(colVal));
    } else {
      // Any other column type is written as the cell object itself, and a null cell maps to JSON
      // null.
      if (cur.cell(colVal) == null) {
        obj.put(valueKey, JSONObject.NULL);
      } else {
        obj.put(valueKey, cur.cell(colVal));
      }
    }
    return obj;
  }

  /**
   * Method to get a JSON array from BITable history
   *
   * @param table BITable history
   * @return JSONArray from BITable history
   */
  public static JSONArray historyTableToJSON(BITable table) {
    JSONArray json = new JSONArray();
    ColumnList columns = table.getColumns();
    // Try-with-resources closes the cursor even if converting a row throws. One object is added
    // per row in cursor order, and an empty table yields an empty array.
    try (TableCursor cur = table.cursor()) {
      while (cur.next()) {
        json.put(getJsonHistoryRecord(columns, cur));
      }
    }
    return json;
  }

  // Code to phrase lookup
  private static IntHashMap map = new IntHashMap();

  /**
   * Returns the phrase stored for the code, or "Unknown code" for any code the static block did
   * not register.
   */
  public static String codeToPhrase(int code) {
    if (map.containsKey(code)) {
      return (String) map.get(code);
    }
    return "Unknown code";
  }


  static {
    map.put(ERROR_AGG_NOT_FOUND, "Aggregator not found");
    map.put(UNKNOWN_EV_PROTOCOL, "Unknown protocol");
    map.put(EV_PROTOCOL_V1, "EV protocol v1");
    map.put(INVALID_URL, "Invalid Url");
    map.put(GET_STATION_NAME, "Get station name");
    map.put(GET_MENU_FILE, "Get menu file");
    map.put(GET_ALL_AGGREGATORS, "get all meter aggregator ");
    map.put(GET_METER_TREE, "get meter tree");
    map.put(GET_SCHEDULE_TREE, "get schedule tree");
    map.put(GET_METER_AGG_BY_UID, "get agg by UID");
    map.put(GET_METER_AGG_BY_ORD, "get agg by ORD");
    map.put(ERROR_AGG_NOT_FOUND, "Agg not found");
    map.put(GET_METER_AGG_HISTORIES, "get aggregators histories");
    map.put(GET_AGGREGATOR_DATA, "read history data");
    map.put(GET_SCHEDULE_DATA, "read schedule data");
    map.put(GET_REGRESSION_DATA, "read regression data");
    map.put(GET_ESTATE_DATA, "get total agg values over");
  }

  /**
   * Standard Niagara log to trace errors
   */
  public static final Log LOG = Log.getLog("ev.rest");
}
