/*
 * Tests the report manager: starting and stopping the external report server, logging a report
 * user in and out through the station's login servlet and rpc endpoint, and choosing the Velocity
 * template according to the licence. boot points niagara.home at ../target/niagara, where the
 * server jar is expected, before booting the one station for the class, and stop puts the old
 * property back. Tests reach private state by reflection (reportServerProcess, the static executor
 * and licensePack) and undo what they change in finally blocks, because the station is shared.
 */
package com.telritec.n4energymanager.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telritec.n4energymanager.TestStation;
import com.telritec.n4energymanager.license.BLicenseManager;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.license.LicensePack;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.user.BUserService;
import javax.baja.web.BWebService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The report manager against the replacement report server (built by stubs/report-server into the
 * Niagara home's modules folder) and the station's login servlet.
 */
class ReportManagerTest {

  private static final String MODULE_RC = "module://n4EnergyManager/com/telritec/n4energymanager/report/rc/";

  /**
   * Holds what setProperty returned, which is null when the property was not set, so stop knows
   * whether to clear or to restore it.
   */
  private static String oldNiagaraHome;
  private static BReportManager rm;

  @BeforeAll
  static void boot() throws Exception {
    oldNiagaraHome = System.setProperty("niagara.home", new File("../target/niagara").getCanonicalPath());
    TestStation.boot();
    rm = BN4EnergyManager.get().orElseThrow().getReportManager();
  }

  @AfterAll
  static void stop() {
    TestStation.stop();
    if (oldNiagaraHome == null) {
      System.clearProperty("niagara.home");
    } else {
      System.setProperty("niagara.home", oldNiagaraHome);
    }
  }

  @Test
  void pingLaunchesTheReportServerAndStopServerEndsIt() throws Exception {
    File jar = new File(System.getProperty("niagara.home"), "modules/n4EnergyManagerReports-rt.jar");
    assertTrue(jar.isFile(), "stubs/report-server is built before 002: " + jar);
    // Binding port 0 finds a free port; the socket is closed before the port is handed to the
    // manager, so the server can bind it.
    try (ServerSocket s = new ServerSocket(0)) {
      rm.setServerPort(s.getLocalPort());
    }
    rm.setEnabled(true);
    try {
      // The first ping finds no server and launches one.
      rm.doPing();
      // The server starts in the background, so the test polls every 200 ms for up to 30 s until
      // serverRunning turns true.
      long deadline = System.currentTimeMillis() + 30_000;
      while (!rm.getServerRunning() && System.currentTimeMillis() < deadline) {
        Thread.sleep(200);
      }
      assertTrue(rm.getServerRunning(), "a failed ping starts the server and the next ping finds it");

      // doStopServer clears serverRunning before it returns, as the assert right after it expects.
      rm.doStopServer();
      assertFalse(rm.getServerRunning());
    } finally {
      // Disabled again even when an assert fails, so later tests find the manager off.
      rm.setEnabled(false);
    }
  }

  /** A server that does not answer after its launch (here: no server jar) is launched once per ping, not again and again. */
  @Test
  void aPingLaunchesAServerThatDoesNotAnswerOnce(@TempDir Path noServerHome) throws Exception {
    Field process = BReportManager.class.getDeclaredField("reportServerProcess");
    process.setAccessible(true);
    // The manager is stopped before home and port change and started again in finally, so its
    // other tests run with the usual settings.
    rm.stopped();
    // A temporary home with no server jar gives a launch that never answers.
    String home = System.setProperty("niagara.home", noServerHome.toString());
    try (ServerSocket s = new ServerSocket(0)) {
      rm.setServerPort(s.getLocalPort());
    }
    rm.setEnabled(true);
    try {
      // The ping and the read of the process run as one task on the report thread; the second read
      // is queued behind anything the ping queued, so getting the same object proves that no
      // second launch happened.
      Object launched = onReportThread(() -> {
        rm.doPing();
        return process.get(rm);
      });
      assertNotNull(launched);
      assertSame(launched, onReportThread(() -> process.get(rm)), "nothing the ping queued launches a second server");
      assertFalse(rm.getServerRunning());
    } finally {
      rm.setEnabled(false);
      // An empty task waits out the queue before niagara.home is restored.
      onReportThread(() -> null);
      System.setProperty("niagara.home", home);
      rm.started();
    }
  }

  /** Runs the call on the report manager's thread, behind what is queued there, and waits for it. */
  private static Object onReportThread(Callable<Object> call) throws Exception {
    // The executor field is static, so it is read with a null target.
    Field executor = BReportManager.class.getDeclaredField("executor");
    executor.setAccessible(true);
    FutureTask<Object> task = new FutureTask<>(call);
    ((Executor) executor.get(null)).execute(task);
    // get blocks until the task has run and throws an ExecutionException if the call failed.
    return task.get();
  }

  @Test
  void reportUserLogsInAtTheLoginServletAndOutAgain() throws Exception {
    // The login yields cookies for the evReport user, and the test sends only the JSESSIONID
    // cookie back.
    BReportManager.SessionHandle session = rm.login();
    Map<String, String> cookies = new HashMap<>();
    session.getCookies().forEach(c -> cookies.put(c.key, c.value));
    assertEquals("evReport", cookies.get("niagara_userid"));
    String cookie = "JSESSIONID=" + cookies.get("JSESSIONID");

    // getSlotValue replaces %value% in the format with the slot's value, so the answer reads
    // "port" and then the port number.
    HttpURLConnection rpc = rpc(cookie, "station:|slot:/Services/N4EnergyManager/reportManager/serverPort", "port %value%");
    assertEquals(200, rpc.getResponseCode());
    JSONObject answer = new JSONObject(new String(rpc.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    assertEquals("serverPort", answer.getString("name"));
    assertEquals("port " + rm.getServerPort(), answer.getString("value"));

    // After logout the evReport user is disabled and the old session cookie gets a 401.
    session.logout();
    BUserService users = (BUserService) Sys.getService(BUserService.TYPE);
    assertFalse(users.getUser("evReport").getEnabled());
    assertEquals(401, rpc(cookie, "station:|slot:/Services", "%name%").getResponseCode());
  }

  @Test
  void notLicensedTemplateOnlyWhenTheLicenceCheckFails() throws Exception {
    // The template comes from the module's resources by default; a template slot overrides it only
    // while the licence check passes.
    assertEquals(MODULE_RC + "report.vm", rm.getVelocityTemplate().toString());
    rm.add("template", BOrd.make("file:^reports/custom.vm"));
    BLicenseManager lm = BN4EnergyManager.get().orElseThrow().getLicenseManager();
    Field pack = BLicenseManager.class.getDeclaredField("licensePack");
    pack.setAccessible(true);
    try {
      assertEquals("file:^reports/custom.vm", rm.getVelocityTemplate().toString());
      // An empty licence pack makes the check fail and selects the not-licensed template.
      pack.set(lm, new LicensePack(new ArrayList<>()));
      assertEquals(MODULE_RC + "reportNotLicenced.vm", rm.getVelocityTemplate().toString());
    } finally {
      // started is called in finally to bring the licence back, and the template slot is removed,
      // for the tests that follow.
      lm.started();
      rm.remove("template");
    }
  }

  private static HttpURLConnection rpc(String cookie, String ord, String format) throws IOException {
    // Posts a JSON call to /rpc on the station's HTTP port, with the type, method and arguments in
    // the body.
    int port = ((BWebService) Sys.getService(BWebService.TYPE)).getHttpPort().getBindingPort();
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rpc").openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/json");
    c.setRequestProperty("Cookie", cookie);
    JSONObject call = new JSONObject();
    call.put("typeSpec", "n4EnergyManager:ReportManager");
    call.put("methodName", "getSlotValue");
    call.put("args", new JSONArray().put(ord).put(format));
    try (OutputStream out = c.getOutputStream()) {
      out.write(call.toString().getBytes(StandardCharsets.UTF_8));
    }
    // The request is sent when the caller reads the response code or the stream.
    return c;
  }
}
