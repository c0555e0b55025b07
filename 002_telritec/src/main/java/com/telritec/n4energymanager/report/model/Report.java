/*
 * Carries the state and output of one report job: an id, the target uri, completion and success
 * flags, a status code, an error message and the raw result bytes. fromJson builds one from a JSON
 * object whose data field holds Base64 text. The Jackson-annotated getters expose id, complete,
 * data and status for serialization.
 */
package com.telritec.n4energymanager.report.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telritec.n4energymanager.util.EV;
import com.tridium.json.JSONObject;

import java.util.Base64;
import java.util.UUID;

public class Report {

  public Report() {
  }

  public Report(String id, String uri) {
    this.id = id;
    this.uri = uri;
  }

  public Report(String id) {
    this.id = id;
  }



  @JsonProperty
  public String getId() {
    return id;
  }

  @JsonProperty
  public boolean isComplete() {
    return isComplete;
  }

  @JsonProperty
  public byte[] getData() {
    return data;
  }

  @JsonProperty
  public int getStatus() {
    return status;
  }

  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Holds a fresh random UUID unless a constructor, setId or fromJson replaces it.
   */
  private String id = UUID.randomUUID().toString();

  public void setComplete(boolean complete) {
    this.isComplete = complete;
  }

  private boolean isComplete = false;

  public void setData(byte[] data) {
    this.data = data;
  }

  /**
   * Starts as an empty array rather than null, so toString can read its length before any data is
   * set.
   */
  private byte[] data = new byte[0];

  private int status;

  private String uri;

  public void setStatus(int status) {
    this.status = status;
  }

  @Override
  public String toString() {
    return "Report{" +
            "id='" + id + '\'' +
            ", isComplete=" + isComplete +
            ", data=" + "bytes length = " + data.length +
            ", status=" + status +
            ", uri='" + uri + '\'' +
            ", isSuccess=" + isSuccess +
            ", errorMsg='" + errorMsg + '\'' +
            '}';
  }

  public boolean isSuccess() {
    return isSuccess;
  }

  public void setSuccess(boolean success) {
    isSuccess = success;
  }

  private boolean isSuccess = false;

  private String errorMsg;

  public String getErrorMsg() {
    return errorMsg;
  }

  public void setErrorMsg(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  /**
   * Reads the keys id, success, errorMsg, complete and data, and absent keys keep the defaults;
   * uri and status are never filled from JSON.
   */
  public static Report fromJson(JSONObject obj) {
    Report report = new Report();
    try {

      if (obj.has("id") && !obj.isNull("id")) {
        report.setId(obj.getString("id"));
      }
      if (obj.has("success")) {
        report.setSuccess(obj.getBoolean("success"));
      }
      if (obj.has("errorMsg") && !obj.isNull("errorMsg")) {
        report.setErrorMsg(obj.getString("errorMsg"));
      }
      if (obj.has("complete")) {
        report.setComplete(obj.getBoolean("complete"));
      }
      if (obj.has("data") && !obj.isNull("data")) {
        String dataStr = obj.getString("data");
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] data = decoder.decode(dataStr);
        report.setData(data);
      }
    } catch (Exception e) {
      // A failure partway, such as invalid Base64 in data, keeps the fields already set and forces
      // success to false, so the caller still gets a Report rather than an exception.
      EV.REPORT_LOG.trace(e.getMessage(), e);
      report.setSuccess(false);
    }
    return report;
  }

}
