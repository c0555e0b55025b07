/*
 * Stand-in for the N4 Energy Manager report server (not the real one): prints a page to PDF with
 * headless Chromium, driven through the Chrome DevTools Protocol so that cookies can be set first.
 */
package standin.reports;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChromiumRenderer
{
  ChromiumRenderer(String executable)
  {
    this.executable = executable;
  }

  /** Renders the job's page, with its cookies, and answers the PDF bytes. */
  byte[] render(ReportJob job)
    throws IOException, InterruptedException
  {
    Path work = Files.createTempDirectory("standin-report-");
    Process chromium = null;
    try
    {
      chromium = launch(work);
      int port = awaitDevToolsPort(chromium, work);
      try (DevToolsSession page = DevToolsSession.connect(http, pageTarget(port)))
      {
        return print(page, job);
      }
    }
    finally
    {
      stop(chromium);
      deleteTree(work);
    }
  }

  private Process launch(Path work)
    throws IOException
  {
    List<String> command = List.of(executable, "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
      "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
      "--remote-debugging-port=0", "--user-data-dir=" + work.resolve("profile"), "about:blank");
    return new ProcessBuilder(command)
      .redirectErrorStream(true)
      .redirectOutput(work.resolve("chromium.log").toFile())
      .start();
  }

  /** Chromium writes the port it picked to {@code DevToolsActivePort} in its profile. */
  private static int awaitDevToolsPort(Process chromium, Path work)
    throws IOException, InterruptedException
  {
    Path portFile = work.resolve("profile").resolve("DevToolsActivePort");
    long deadline = System.nanoTime() + START_TIMEOUT.toNanos();
    while (System.nanoTime() < deadline)
    {
      if (!chromium.isAlive())
        throw new IOException("Chromium exited with code " + chromium.exitValue() + ": " + logTail(work));
      if (Files.exists(portFile))
      {
        List<String> lines = Files.readAllLines(portFile, StandardCharsets.UTF_8);
        if (lines.size() >= 2 && lines.get(0).matches("\\d+"))
          return Integer.parseInt(lines.get(0));
      }
      Thread.sleep(100);
    }
    throw new IOException("Chromium did not open its DevTools port within " + START_TIMEOUT.toSeconds() + " s");
  }

  /** The WebSocket address of the first page target, opening a blank one if there is none. */
  private URI pageTarget(int port)
    throws IOException, InterruptedException
  {
    String base = "http://127.0.0.1:" + port;
    JSONArray targets = new JSONArray(get(HttpRequest.newBuilder(URI.create(base + "/json/list"))));
    for (int i = 0; i < targets.length(); i++)
    {
      JSONObject target = targets.getJSONObject(i);
      if ("page".equals(target.optString("type")) && target.has("webSocketDebuggerUrl"))
        return URI.create(target.getString("webSocketDebuggerUrl"));
    }
    HttpRequest.Builder create = HttpRequest.newBuilder(URI.create(base + "/json/new?about:blank"))
      .PUT(HttpRequest.BodyPublishers.noBody());
    return URI.create(new JSONObject(get(create)).getString("webSocketDebuggerUrl"));
  }

  private String get(HttpRequest.Builder request)
    throws IOException, InterruptedException
  {
    HttpResponse<String> response = http.send(request.timeout(Duration.ofSeconds(10)).build(),
      HttpResponse.BodyHandlers.ofString());
    if (response.statusCode() != 200)
      throw new IOException(response.uri() + " answered HTTP " + response.statusCode());
    return response.body();
  }

  private static byte[] print(DevToolsSession page, ReportJob job)
    throws IOException, InterruptedException
  {
    Map<String, Integer> documentStatus = new ConcurrentHashMap<>();
    page.onEvent("Network.responseReceived", event ->
    {
      if ("Document".equals(event.optString("type")))
        documentStatus.put(event.optString("requestId"), event.getJSONObject("response").optInt("status"));
    });
    page.send("Network.enable", new JSONObject());
    if (isLoopbackHttps(job.uri))
      page.send("Security.setIgnoreCertificateErrors", new JSONObject().put("ignore", true));
    for (Map.Entry<String, String> cookie : job.cookies.entrySet())
    {
      JSONObject set = page.send("Network.setCookie", new JSONObject()
        .put("name", cookie.getKey())
        .put("value", cookie.getValue())
        .put("url", job.cookieUri)
        .put("path", "/"));
      if (!set.optBoolean("success", true))
        throw new IOException("Chromium refused the cookie " + cookie.getKey());
    }

    page.send("Page.enable", new JSONObject());
    CompletableFuture<JSONObject> loaded = page.nextEvent("Page.loadEventFired");
    JSONObject navigation = page.send("Page.navigate", new JSONObject().put("url", job.uri));
    if (navigation.has("errorText"))
      throw new IOException("could not load " + job.uri + ": " + navigation.getString("errorText"));
    DevToolsSession.await(loaded, LOAD_TIMEOUT, "the load event of " + job.uri);
    Integer status = documentStatus.get(navigation.optString("loaderId"));
    if (status != null && status >= 400)
      throw new IOException(job.uri + " answered HTTP " + status);

    settle(page, job.renderTime > 0 && job.renderTime <= MAX_SETTLE.toMillis() ? job.renderTime : DEFAULT_SETTLE.toMillis());

    JSONObject pdf = page.send("Page.printToPDF", new JSONObject()
      .put("landscape", job.landscape)
      .put("printBackground", true)
      .put("preferCSSPageSize", true), PRINT_TIMEOUT);
    byte[] data = Base64.getDecoder().decode(pdf.getString("data"));
    if (data.length < 5 || !new String(data, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"))
      throw new IOException("Chromium did not answer a PDF");
    return data;
  }

  /** A station on this host answers https with its own self-signed certificate, as Niagara does by default. */
  private static boolean isLoopbackHttps(String address)
    throws IOException
  {
    URL url = new URL(address);
    return "https".equals(url.getProtocol()) && InetAddress.getByName(url.getHost()).isLoopbackAddress();
  }

  /** Lets scripts finish drawing: waits {@code millis}, or less if the page sets {@code body.dataset.ready}. */
  private static void settle(DevToolsSession page, long millis)
    throws IOException, InterruptedException
  {
    JSONObject readyCheck = new JSONObject()
      .put("expression", "Boolean(document.body && document.body.dataset.ready)")
      .put("returnByValue", true);
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
    while (System.nanoTime() < deadline)
    {
      JSONObject result = page.send("Runtime.evaluate", readyCheck).optJSONObject("result");
      if (result != null && result.optBoolean("value"))
        return;
      Thread.sleep(Math.max(1, Math.min(200, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()))));
    }
  }

  /** Asks Chromium to quit, kills it and its children if they have not all gone within five seconds, and waits for their end. */
  private static void stop(Process chromium)
  {
    if (chromium == null)
      return;
    List<ProcessHandle> family = Stream.concat(Stream.of(chromium.toHandle()), chromium.descendants()).toList();
    chromium.destroy();
    CompletableFuture<Void> ended = CompletableFuture.allOf(family.stream().map(ProcessHandle::onExit).toArray(CompletableFuture[]::new));
    try
    {
      ended.get(5, TimeUnit.SECONDS);
    }
    catch (InterruptedException | ExecutionException | TimeoutException e)
    {
      family.forEach(ProcessHandle::destroyForcibly);
      ended.completeOnTimeout(null, 5, TimeUnit.SECONDS).join();
      if (e instanceof InterruptedException)
        Thread.currentThread().interrupt();
    }
  }

  private static String logTail(Path work)
  {
    try
    {
      String log = Files.readString(work.resolve("chromium.log"), StandardCharsets.UTF_8).trim();
      return log.length() > 600 ? log.substring(log.length() - 600) : log;
    }
    catch (IOException e)
    {
      return "(no output)";
    }
  }

  private static void deleteTree(Path root)
  {
    try (Stream<Path> paths = Files.walk(root))
    {
      paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }
    catch (IOException e)
    {
      ReportServer.log("could not delete " + root + ": " + e.getMessage());
    }
  }

  private static final Duration START_TIMEOUT = Duration.ofSeconds(30);
  private static final Duration LOAD_TIMEOUT = Duration.ofSeconds(60);
  private static final Duration PRINT_TIMEOUT = Duration.ofSeconds(120);
  private static final Duration DEFAULT_SETTLE = Duration.ofMillis(1500);
  private static final Duration MAX_SETTLE = Duration.ofMinutes(5);

  private final String executable;
  private final HttpClient http = HttpClient.newBuilder()
    .version(HttpClient.Version.HTTP_1_1)
    .connectTimeout(Duration.ofSeconds(10))
    .build();
}
