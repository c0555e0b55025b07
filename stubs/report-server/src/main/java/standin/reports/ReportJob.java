/*
 * Stand-in for the N4 Energy Manager report server (not the real one): one queued report, from request to PDF.
 */
package standin.reports;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;

import org.json.JSONObject;

final class ReportJob
{
  /** Life of a job; {@code code} is the number sent as {@code status}. */
  enum State
  {
    QUEUED(0), RENDERING(1), DONE(2), FAILED(3);

    final int code;

    State(int code)
    {
      this.code = code;
    }
  }

  private ReportJob(String id, String uri, String cookieUri, Map<String, String> cookies, boolean landscape, long renderTime)
  {
    this.id = id;
    this.uri = uri;
    this.cookieUri = cookieUri;
    this.cookies = cookies;
    this.landscape = landscape;
    this.renderTime = renderTime;
  }

  /**
   * Reads the request the station posts: {@code id}, {@code uri}, {@code cookieUri},
   * {@code cookies} (name to value), {@code orientation} ("P" or "L") and {@code renderTime} (ms).
   */
  static ReportJob fromRequest(JSONObject request)
  {
    String id = request.optString("id", "").trim();
    String uri = webAddress(request.optString("uri", ""), "uri");
    String cookieText = request.optString("cookieUri", "");
    String cookieUri = cookieText.isBlank() ? uri : webAddress(cookieText, "cookieUri");

    Map<String, String> cookies = new LinkedHashMap<>();
    JSONObject cookieObject = request.optJSONObject("cookies");
    if (cookieObject != null)
    {
      for (String name : cookieObject.keySet())
        cookies.put(name, cookieObject.optString(name, ""));
    }

    String orientation = request.optString("orientation", "P").trim().toUpperCase(Locale.ROOT);
    return new ReportJob(id.isEmpty() ? UUID.randomUUID().toString() : id, uri, cookieUri, cookies,
      orientation.startsWith("L"), request.optLong("renderTime", 0L));
  }

  /** Station addresses carry ords ("/ord?station:|slot:/...") that java.net.URI refuses, so URL checks them. */
  private static String webAddress(String text, String field)
  {
    String address = text.trim();
    try
    {
      URL url = new URL(address);
      if (!url.getHost().isEmpty() && ("http".equals(url.getProtocol()) || "https".equals(url.getProtocol())))
        return address;
    }
    catch (MalformedURLException e)
    {
      // reported below
    }
    throw new IllegalArgumentException(field + " must be an absolute http or https address: '" + text + "'");
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  State getState()
  {
    return state;
  }

  boolean isComplete()
  {
    State s = state;
    return s == State.DONE || s == State.FAILED;
  }

  synchronized void setFuture(Future<?> future)
  {
    this.future = future;
  }

  synchronized void cancel()
  {
    if (future != null)
      future.cancel(true);
  }

  void rendering()
  {
    state = State.RENDERING;
  }

  void done(byte[] pdf)
  {
    this.pdf = pdf;
    state = State.DONE;
  }

  void failed(String message)
  {
    errorMsg = message;
    state = State.FAILED;
  }

  /**
   * The fields the station's {@code Report.fromJson} reads ({@code id}, {@code complete},
   * {@code success}, {@code errorMsg}, {@code data} as base64) plus {@code uri}, {@code status}
   * and {@code state}.
   */
  JSONObject toJson(boolean withData)
  {
    State s = state;
    JSONObject json = new JSONObject();
    json.put("id", id);
    json.put("uri", uri);
    json.put("complete", isComplete());
    json.put("success", s == State.DONE);
    json.put("status", s.code);
    json.put("state", s.name());
    if (errorMsg != null)
      json.put("errorMsg", errorMsg);
    if (withData && s == State.DONE)
      json.put("data", Base64.getEncoder().encodeToString(pdf));
    return json;
  }

  @Override
  public String toString()
  {
    return "report " + id + " (" + uri + ")";
  }

  final String id;
  final String uri;
  final String cookieUri;
  final Map<String, String> cookies;
  final boolean landscape;
  final long renderTime;

  private volatile State state = State.QUEUED;
  private volatile byte[] pdf;
  private volatile String errorMsg;
  private Future<?> future;
}
