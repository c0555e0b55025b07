/*
 * Stand-in for the N4 Energy Manager report server (not the real one): a Chrome DevTools Protocol
 * connection to one page target.
 */
package standin.reports;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONObject;

final class DevToolsSession
  implements WebSocket.Listener, AutoCloseable
{
  private DevToolsSession()
  {
  }

  static DevToolsSession connect(HttpClient http, URI webSocketUrl)
    throws IOException, InterruptedException
  {
    DevToolsSession session = new DevToolsSession();
    session.socket = await(http.newWebSocketBuilder().buildAsync(webSocketUrl, session), COMMAND_TIMEOUT,
      "DevTools connection to " + webSocketUrl);
    return session;
  }

  JSONObject send(String method, JSONObject params)
    throws IOException, InterruptedException
  {
    return send(method, params, COMMAND_TIMEOUT);
  }

  /** Sends a command and answers its {@code result}; a protocol error becomes an IOException. */
  JSONObject send(String method, JSONObject params, Duration timeout)
    throws IOException, InterruptedException
  {
    int id = nextId.incrementAndGet();
    CompletableFuture<JSONObject> reply = new CompletableFuture<>();
    pending.put(id, reply);
    JSONObject command = new JSONObject().put("id", id).put("method", method).put("params", params);
    try
    {
      synchronized (socket)
      {
        await(socket.sendText(command.toString(), true), COMMAND_TIMEOUT, "sending " + method);
      }
      JSONObject response = await(reply, timeout, method);
      JSONObject error = response.optJSONObject("error");
      if (error != null)
        throw new IOException(method + " failed: " + error.optString("message") + " " + error.optString("data"));
      JSONObject result = response.optJSONObject("result");
      return result != null ? result : new JSONObject();
    }
    finally
    {
      pending.remove(id);
    }
  }

  /** Calls {@code listener} with the params of every later event named {@code method}. */
  void onEvent(String method, Consumer<JSONObject> listener)
  {
    listeners.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(listener);
  }

  /** Completes with the params of the next event named {@code method}; register before causing it. */
  CompletableFuture<JSONObject> nextEvent(String method)
  {
    CompletableFuture<JSONObject> event = new CompletableFuture<>();
    awaitedEvents.add(event);
    onEvent(method, event::complete);
    return event;
  }

  static <T> T await(CompletableFuture<T> future, Duration timeout, String what)
    throws IOException, InterruptedException
  {
    try
    {
      return future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }
    catch (TimeoutException e)
    {
      future.cancel(true);
      throw new IOException("timed out after " + timeout.toSeconds() + " s waiting for " + what);
    }
    catch (ExecutionException e)
    {
      Throwable cause = e.getCause();
      throw cause instanceof IOException ? (IOException) cause : new IOException(what + ": " + cause, cause);
    }
  }

////////////////////////////////////////////////////////////////
// WebSocket.Listener
////////////////////////////////////////////////////////////////

  @Override
  public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
  {
    message.append(data);
    if (last)
    {
      JSONObject json = new JSONObject(message.toString());
      message.setLength(0);
      dispatch(json);
    }
    webSocket.request(1);
    return null;
  }

  @Override
  public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason)
  {
    failAll(new IOException("DevTools connection closed (" + statusCode + " " + reason + ")"));
    return null;
  }

  @Override
  public void onError(WebSocket webSocket, Throwable error)
  {
    failAll(new IOException("DevTools connection failed: " + error, error));
  }

  private void dispatch(JSONObject json)
  {
    if (json.has("id"))
    {
      CompletableFuture<JSONObject> reply = pending.get(json.getInt("id"));
      if (reply != null)
        reply.complete(json);
      return;
    }
    List<Consumer<JSONObject>> forMethod = listeners.get(json.optString("method"));
    if (forMethod != null)
    {
      JSONObject params = json.optJSONObject("params");
      for (Consumer<JSONObject> listener : forMethod)
        listener.accept(params != null ? params : new JSONObject());
    }
  }

  private void failAll(IOException error)
  {
    pending.values().forEach(reply -> reply.completeExceptionally(error));
    awaitedEvents.forEach(event -> event.completeExceptionally(error));
  }

  @Override
  public void close()
  {
    if (socket != null)
      socket.abort();
  }

  private static final Duration COMMAND_TIMEOUT = Duration.ofSeconds(30);

  private final AtomicInteger nextId = new AtomicInteger();
  private final Map<Integer, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
  private final Map<String, List<Consumer<JSONObject>>> listeners = new ConcurrentHashMap<>();
  private final List<CompletableFuture<JSONObject>> awaitedEvents = new CopyOnWriteArrayList<>();
  private final StringBuilder message = new StringBuilder();
  private volatile WebSocket socket;
}
