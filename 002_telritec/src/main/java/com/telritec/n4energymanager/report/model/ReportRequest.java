/*
 * Describes one report to render: the page uri, the cookies and the uri they belong to, a page
 * orientation, a render time and a JxBrowser flag. toJson copies it field by field into a JSON
 * object. The id is set only at construction and defaults to a random UUID.
 */
package com.telritec.n4energymanager.report.model;

import com.tridium.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

public class ReportRequest {

  public ReportRequest() {
  }

  /**
   * Copies the arguments as given and keeps the caller's cookie map itself rather than a copy, so
   * later changes to that map show up in this request.
   */
  public ReportRequest(@Nonnull String id, @Nonnull String uri, @Nonnull Map<String, String> cookies, @Nonnull String
          cookieUri, @Nonnull boolean useJxBrowser, @Nonnull String orientation, @Nonnull long renderTime) {
    this.id = id;
    this.uri = uri;
    this.cookies = cookies;
    this.cookieUri = cookieUri;
    this.useJxBrowser = useJxBrowser;
    this.orientation = orientation;
    this.renderTime = renderTime;
  }

  public String getId() {
    return id;
  }

  public Map<String, String> getCookies() {
    return cookies;
  }

  public void setCookies(Map<String, String> cookies) {
    this.cookies = cookies;
  }

  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public String getCookieUri() {
    return cookieUri;
  }

  public void setCookieUri(String cookieUri) {
    this.cookieUri = cookieUri;
  }

  public String getOrientation() {
    return orientation;
  }

  public void setOrientation(@Nonnull String orientation) {
    this.orientation = orientation;
  }

  public long getRenderTime() {
    return renderTime;
  }

  public void setRenderTime(@Nonnull long renderTime) {
    this.renderTime = renderTime;
  }

  @Override
  public String toString() {
    return "ReportRequest{" +
            "id='" + id + '\'' +
            ", uri='" + uri + '\'' +
            ", cookieUri='" + cookieUri + '\'' +
            ", cookies=" + cookies +
            ", useJxBrowser=" + useJxBrowser +
            ", orientation=" + orientation +
            ", renderTime=" + renderTime +
            '}';
  }

  @Nonnull
  private String id = UUID.randomUUID().toString();

  @Nonnull
  private String uri;

  @Nonnull
  private String cookieUri;

  @Nonnull
  private boolean useJxBrowser;

  /**
   * Defaults to "P". The full constructor and setOrientation replace it with any string, without
   * checking the value.
   */
  @Nonnull
  private String orientation = "P";

  @Nonnull
  private long renderTime;

  /**
   * Starts as an empty mutable map, so a request made with the no-argument constructor has a
   * cookie map with no entries, while uri and cookieUri stay null.
   */
  private Map<String, String> cookies = new HashMap<String, String>();

  public JSONObject toJson() {
    JSONObject result = new JSONObject();
    result.put("id", getId());
    result.put("uri", getUri());
    result.put("cookieUri", getCookieUri());
    result.put("cookies", getCookies());
    result.put("orientation", getOrientation());
    result.put("renderTime", getRenderTime());
    return result;
  }
}
