/*
 * Stand-in for the N4 Energy Manager report server (not the real one): the HTTP side that the
 * station's BReportManager starts with "java -jar n4EnergyManagerReports-rt.jar server <port> headless".
 */
package standin.reports;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes (all on 127.0.0.1):
 * <ul>
 *   <li>GET /admin/ping: {@code pong}</li>
 *   <li>GET /admin/tasks/shutdown: answers, then cancels the queue and exits</li>
 *   <li>POST /app/report: queues the request, answers the job as JSON</li>
 *   <li>GET /app/report/reset: cancels and forgets every job</li>
 *   <li>GET /app/report/status/{id}: {@code true} once the job is done or failed, else {@code false}</li>
 *   <li>GET /app/report/download/{id}: the job as JSON, with the PDF base64 in {@code data}</li>
 * </ul>
 */
public final class ReportServer
{
  public static void main(String[] args)
    throws IOException
  {
    if (args.length < 2 || !"server".equals(args[0]))
    {
      System.err.println("usage: java -jar n4EnergyManagerReports-rt.jar server <port> [headless]");
      System.exit(2);
    }
    int port;
    try
    {
      port = Integer.parseInt(args[1]);
    }
    catch (NumberFormatException e)
    {
      System.err.println("not a port: " + args[1]);
      System.exit(2);
      return;
    }
    for (int i = 2; i < args.length; i++)
    {
      if (!"headless".equals(args[i]))
        log("ignoring argument " + args[i]);
    }
    new ReportServer(port, System.getProperty("report.chromium", "/usr/bin/chromium")).start();
  }

  private ReportServer(int port, String chromium)
    throws IOException
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    renderer = new ChromiumRenderer(chromium);
  }

  private void start()
  {
    Runtime.getRuntime().addShutdownHook(new Thread(
      () -> ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly)));
    server.start();
    log("report server stand-in listening on http://" + server.getAddress().getHostString() + ":"
      + server.getAddress().getPort());
  }

////////////////////////////////////////////////////////////////
// Routes
////////////////////////////////////////////////////////////////

  private void handle(HttpExchange exchange)
    throws IOException
  {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    boolean shutdown = false;
    try
    {
      if (path.equals("/admin/ping"))
        expect(exchange, "GET", () -> text(exchange, 200, "pong"));
      else if (path.equals("/admin/tasks/shutdown"))
      {
        expect(exchange, "GET", () -> text(exchange, 200, "shutting down"));
        shutdown = "GET".equals(method);
      }
      else if (path.equals("/app/report"))
        expect(exchange, "POST", () -> submit(exchange));
      else if (path.equals("/app/report/reset"))
        expect(exchange, "GET", () -> json(exchange, 200, new JSONObject().put("cleared", reset())));
      else if (path.startsWith("/app/report/status/"))
        expect(exchange, "GET", () -> status(exchange, path.substring("/app/report/status/".length())));
      else if (path.startsWith("/app/report/download/"))
        expect(exchange, "GET", () -> download(exchange, path.substring("/app/report/download/".length())));
      else
        text(exchange, 404, "no such resource: " + path);
    }
    catch (IOException | RuntimeException e)
    {
      log(method + " " + path + " failed: " + e);
      if (exchange.getResponseCode() == -1)
        text(exchange, 500, String.valueOf(e.getMessage()));
    }
    finally
    {
      exchange.close();
    }
    if (shutdown)
      new Thread(this::shutdown, "report-shutdown").start();
  }

  private void submit(HttpExchange exchange)
    throws IOException
  {
    ReportJob job;
    try
    {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      job = ReportJob.fromRequest(new JSONObject(body));
    }
    catch (JSONException | IllegalArgumentException e)
    {
      text(exchange, 400, e.getMessage());
      return;
    }
    synchronized (jobs)
    {
      if (jobs.putIfAbsent(job.id, job) != null)
      {
        text(exchange, 409, "report " + job.id + " is already queued");
        return;
      }
      job.setFuture(worker.submit(() -> run(job)));
    }
    log("queued " + job + (job.landscape ? " landscape" : " portrait") + ", cookies " + job.cookies.keySet());
    json(exchange, 200, job.toJson(false));
  }

  private void status(HttpExchange exchange, String id)
    throws IOException
  {
    ReportJob job = job(id);
    if (job == null)
      text(exchange, 404, "no report " + id);
    else
      text(exchange, 200, Boolean.toString(job.isComplete()));
  }

  private void download(HttpExchange exchange, String id)
    throws IOException
  {
    ReportJob job = job(id);
    if (job == null)
      text(exchange, 404, "no report " + id);
    else
      json(exchange, 200, job.toJson(true));
  }

  private ReportJob job(String id)
  {
    synchronized (jobs)
    {
      return jobs.get(id);
    }
  }

  /** Cancels every queued or running job and forgets them all; answers how many there were. */
  private int reset()
  {
    synchronized (jobs)
    {
      int count = jobs.size();
      jobs.values().forEach(ReportJob::cancel);
      jobs.clear();
      log("queue reset, " + count + " job(s) removed");
      return count;
    }
  }

  private void run(ReportJob job)
  {
    job.rendering();
    long start = System.nanoTime();
    try
    {
      byte[] pdf = renderer.render(job);
      job.done(pdf);
      log("rendered " + job + ": " + pdf.length + " bytes in " + elapsed(start));
    }
    catch (InterruptedException e)
    {
      job.failed("cancelled");
      log("cancelled " + job);
    }
    catch (Exception e)
    {
      job.failed(e.getMessage() != null ? e.getMessage() : e.toString());
      log("failed " + job + " after " + elapsed(start) + ": " + e);
    }
  }

  private void shutdown()
  {
    log("shutting down");
    server.stop(0);
    reset();
    worker.shutdownNow();
    try
    {
      worker.awaitTermination(10, TimeUnit.SECONDS);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    System.exit(0);
  }

////////////////////////////////////////////////////////////////
// Responses
////////////////////////////////////////////////////////////////

  private interface Route
  {
    void answer()
      throws IOException;
  }

  private static void expect(HttpExchange exchange, String method, Route route)
    throws IOException
  {
    if (method.equals(exchange.getRequestMethod()))
      route.answer();
    else
    {
      exchange.getResponseHeaders().set("Allow", method);
      text(exchange, 405, "use " + method);
    }
  }

  private static void text(HttpExchange exchange, int code, String body)
    throws IOException
  {
    send(exchange, code, "text/plain; charset=utf-8", body);
  }

  private static void json(HttpExchange exchange, int code, JSONObject body)
    throws IOException
  {
    send(exchange, code, "application/json", body.toString());
  }

  private static void send(HttpExchange exchange, int code, String contentType, String body)
    throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }

  private static String elapsed(long start)
  {
    return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) + " ms";
  }

  static void log(String message)
  {
    System.out.println(Instant.now() + " " + message);
  }

  private final HttpServer server;
  private final ChromiumRenderer renderer;
  private final Map<String, ReportJob> jobs = new LinkedHashMap<>();
  private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "report-render"));
}
