/*
 * Stand-in for the Niagara host: an HTTP client connection to one host and port, over java.net.HttpURLConnection.
 * Each newRequest/post sends one request; readContent() answers the body of the last response.
 */
package javax.baja.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.naming.BIpHost;

public class HttpConnection
{
  private final BIpHost host;
  private final int port;
  private final String basePath;
  private final Map<String, String> headers = new LinkedHashMap<>();
  private String method = "GET";
  private int timeout = 60000;
  private HttpURLConnection conn;
  private byte[] content;

  public HttpConnection(BIpHost host, int port) { this(host, port, null); }

  /** The third argument is a base: an absolute URL whose path prefixes each request path, or a path. */
  public HttpConnection(BIpHost host, int port, String base)
  {
    this.host = host;
    this.port = port;
    String path = base == null ? "" : base.trim();
    if (path.matches("(?i)[a-z][a-z0-9+.-]*://.*")) path = URI.create(path).getRawPath();
    if (path == null) path = "";
    while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
    this.basePath = path;
  }

  protected String getScheme() { return "http"; }

  /** Connect and read timeout in milliseconds. */
  public void setTimeout(int millis) { timeout = millis; }

  public void setRequestMethod(String method) { this.method = method.toUpperCase(); }

  public void setRequestHeader(String name, String value) { headers.put(name, value); }

  /** Sends a request with the current method to the path (relative to the base); answers the status code. */
  public int newRequest(String path) throws IOException { return send(path, method, null, null); }

  /** POSTs the bytes with the content type to the path; answers the status code. */
  public int post(String path, String contentType, byte[] body) throws IOException { return send(path, "POST", contentType, body); }

  /** The body of the last response (also of an error response); empty if there was none. */
  public byte[] readContent() throws IOException
  {
    if (content == null) throw new IOException("No request sent");
    return content;
  }

  public void close()
  {
    if (conn != null) conn.disconnect();
    conn = null;
  }

  private int send(String path, String method, String contentType, byte[] body) throws IOException
  {
    close();
    content = null;
    conn = (HttpURLConnection)url(path).openConnection();
    conn.setConnectTimeout(timeout);
    conn.setReadTimeout(timeout);
    conn.setRequestMethod(method);
    for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
    if (body != null)
    {
      if (contentType != null) conn.setRequestProperty("Content-Type", contentType);
      conn.setDoOutput(true);
      conn.setFixedLengthStreamingMode(body.length);
      try (OutputStream out = conn.getOutputStream()) { out.write(body); }
    }
    int status = conn.getResponseCode();
    InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    if (in != null)
    {
      try (InputStream i = in) { i.transferTo(buf); }
    }
    content = buf.toByteArray();
    return status;
  }

  private URL url(String path) throws IOException
  {
    String h = host.getHostname();
    if (h.indexOf(':') >= 0 && !h.startsWith("[")) h = "[" + h + "]";
    String p = path == null ? "" : path;
    if (!p.isEmpty() && !p.startsWith("/")) p = "/" + p;
    return new URL(getScheme() + "://" + h + (port > 0 ? ":" + port : "") + basePath + p);
  }
}
