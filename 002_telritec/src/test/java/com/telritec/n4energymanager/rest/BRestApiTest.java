package com.telritec.n4energymanager.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telritec.n4energymanager.TestStation;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.meteraggregator.BMeter;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.meterTree.BSiteHierarchy;
import com.telritec.n4energymanager.util.dev.BHistoryCreator;
import com.telritec.n4energymanager.util.dev.BHistoryCreatorOptionsEnum;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.role.BRole;
import javax.baja.role.BRoleService;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.security.BPassword;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BTime;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFolder;
import javax.baja.web.BWebService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST API, RPCs and login through HTTP on a booted station, with an aggregator over a history that
 * rises by 1 every 15 minutes (4 an hour, 96 a day) from the day before DAY to the day after.
 */
class BRestApiTest {

  private static final ZoneId ZONE = ZoneId.systemDefault();
  /**
   * The day must be a Tuesday because scheduleEventsOfADay adds its event to Tuesday.
   */
  private static final LocalDate DAY = LocalDate.of(2024, 1, 9); // a Tuesday
  private static final long DAY_START = DAY.atStartOfDay(ZONE).toInstant().toEpochMilli();
  /**
   * End is inclusive: the last millisecond before the next local midnight.
   */
  private static final long DAY_END = DAY.plusDays(1).atStartOfDay(ZONE).toInstant().toEpochMilli() - 1;
  private static final String AGG = "station:|slot:/Energy/Building/Main";
  /**
   * Admin credentials, sent by every request() unless a test replaces the header.
   */
  private static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("admin:test-admin".getBytes());

  private static final HttpClient HTTP = HttpClient.newHttpClient();
  private static String base;

  @BeforeAll
  static void boot() throws Exception {
    BStation station = TestStation.boot();
    base = "http://127.0.0.1:" + ((BWebService) Sys.getService(BWebService.TYPE)).getHttpPort().getPublicServerPort();

    BFolder energy = new BFolder();
    station.add("Energy", energy);
    BHistoryCreator creator = new BHistoryCreator(BOrd.make("history:/rest/elec"));
    energy.add("HistoryCreator", creator);
    creator.setHistoryType(BHistoryCreatorOptionsEnum.accumulative);
    // The history spans the whole day before DAY to the end of the day after. DAY_END + 1 is the
    // next midnight, and 86_400_000 more reaches the midnight after that.
    creator.setHistoryStartTime(BAbsTime.make(DAY_START - 86_400_000L));
    creator.setHistoryEndTime(BAbsTime.make(DAY_END + 86_400_001L));
    creator.doCreateHistories();

    BFolder building = new BFolder();
    energy.add("Building", building);
    BMeterAggregator aggregator = new BMeterAggregator();
    building.add("Main", aggregator);
    BMeter meter = new BMeter();
    aggregator.add("m1", meter);
    meter.setOrd(BOrd.make("history:/rest/elec"));
    aggregator.doCalculate();
  }

  @AfterAll
  static void stop() {
    TestStation.stop();
  }

  @Test
  void aggregatorDataOfADayInHourlyBucketsItsTotalAndAnOpenEnd() throws Exception {
    // Hourly buckets give 24 entries of 4 each, four quarter hours at 1. With aggregate=true the
    // day's total is 96.
    String day = "v2/agg/" + SlotPath.escape(AGG) + "?start=" + DAY_START + "&end=" + DAY_END + "&interval=H&period=Day";

    JSONArray hours = new JSONObject(get(day).body()).getJSONArray("data");
    assertEquals(24, hours.length());
    for (int i = 0; i < 24; i++) {
      assertEquals(DAY_START + i * 3_600_000L, hours.getJSONObject(i).getLong("ts"));
      assertEquals(4, hours.getJSONObject(i).getDouble("v"), 1e-9);
    }
    assertEquals(96, new JSONObject(get(day + "&aggregate=true").body()).getDouble("value"), 1e-9);

    // without end the range runs until now
    JSONArray days = new JSONObject(get("v2/agg/" + SlotPath.escape(AGG) + "?start=" + DAY_START + "&interval=D&period=Day")
        .body()).getJSONArray("data");
    // With no end the range runs to now, and the first daily bucket still holds DAY's 96.
    assertEquals(DAY_START, days.getJSONObject(0).getLong("ts"));
    assertEquals(96, days.getJSONObject(0).getDouble("v"), 1e-9);
  }

  @Test
  void aggregatorListAndMeterTree() throws Exception {
    JSONArray list = new JSONArray(get("v2/agg").body());
    boolean listed = false;
    for (int i = 0; i < list.length(); i++) {
      listed |= AGG.equals(list.getJSONObject(i).getString("ord")) && "Main".equals(list.getJSONObject(i).getString("name"));
    }
    assertTrue(listed, list.toString());

    BSiteHierarchy hierarchy = BN4EnergyManager.get().orElseThrow().getSiteHierarchy();
    // Runs on the action thread and waits up to 60 s. It is queued behind the steady-state
    // rebuild, so the tree is complete afterwards.
    hierarchy.post(BSiteHierarchy.rebuildMeterTree, null, null).waitFor(60_000); // on the action thread, behind the steady-state rebuild
    JSONObject root = new JSONObject(get("v2/hierarchy/meters").body());
    // Energy, Building and Main are each the first child of their level in the tree.
    JSONObject energy = root.getJSONArray("child").getJSONObject(0);
    JSONObject building = energy.getJSONArray("child").getJSONObject(0);
    JSONObject main = building.getJSONArray("child").getJSONObject(0);
    assertEquals(List.of("Energy", "Building", "Main", "meter", "slot:/Energy/Building/Main"),
        List.of(energy.getString("name"), building.getString("name"), main.getString("name"), main.getString("type"), main.getString("ord")));
  }

  @Test
  void scheduleEventsOfADay() throws Exception {
    BNumericSchedule schedule = new BNumericSchedule();
    Sys.getStation().add("Tariff", schedule);
    schedule.setDefaultOutput(new BStatusNumeric(0.1, BStatus.ok));
    // Tuesday outputs 0.25 from 08:00 to 18:00, and the default 0.1 otherwise.
    schedule.getWeek().getTuesday().add("day", new BTimeSchedule(BTime.make(8, 0, 0), BTime.make(18, 0, 0), BString.make("0.25")));

    JSONObject json = new JSONObject(get("v2/schedule/" + SlotPath.escape("station:|slot:/Tariff") + "?start=" + DAY_START + "&end=" + DAY_END).body());
    JSONArray values = json.getJSONArray("values");
    assertEquals(4, values.length(), values.toString());
    // Expected events: the day's start on default, 08:00 at 0.25, 18:00 back to default, then the
    // inclusive end.
    long[] ts = {DAY_START, DAY_START + 8 * 3_600_000L, DAY_START + 18 * 3_600_000L, DAY_END};
    Object[] v = {"default", 0.25, "default", "default"};
    for (int i = 0; i < 4; i++) {
      assertEquals(ts[i], BAbsTime.make(values.getJSONObject(i).getString("ts")).getMillis());
      // Numeric values are compared as doubles, and the "default" markers as they come.
      assertEquals(v[i], values.getJSONObject(i).get("v") instanceof Number ? values.getJSONObject(i).getDouble("v") : values.getJSONObject(i).get("v"));
    }
    assertEquals("0.1", json.getJSONObject("eventsMap").getJSONObject("default").getString("name"));
  }

  @Test
  void menuFileIsReadAndSaved() throws Exception {
    // The stored menu uses unquoted keys, so reading it needs a lenient JSON parse. Saving then
    // writes the data string verbatim.
    TestStation.write("menus/site.menu", "{items:[{name:\"separator\"}]}");
    String path = "v2/menu/" + SlotPath.escape("file:^menus/site.menu");
    assertEquals("separator", new JSONObject(get(path).body()).getJSONArray("items").getJSONObject(0).getString("name"));

    String saved = "{\"items\":[{\"name\":\"Energy\",\"ord\":\"station:|slot:/Energy\"}]}";
    HttpResponse<String> post = send(request("v2/menu").POST(HttpRequest.BodyPublishers.ofString(
        new JSONObject().put("file", "file:^menus/site.menu").put("data", saved).toString())));
    assertEquals(200, post.statusCode());
    assertEquals(saved, Files.readString(TestStation.home().toPath().resolve("menus/site.menu")));
    assertEquals("Energy", new JSONObject(get(path).body()).getJSONArray("items").getJSONObject(0).getString("name"));
  }

  @Test
  void unknownPathAndUnresolvedAggregatorAnswerTheirErrors() throws Exception {
    HttpResponse<String> unknown = get("v2/nothing");
    assertEquals(400, unknown.statusCode());
    assertEquals("Invalid url : /v2/nothing", unknown.body().trim());

    String missing = "station:|slot:/Energy/Missing";
    JSONObject error = new JSONObject(get("v2/agg/" + SlotPath.escape(missing) + "?start=" + DAY_START + "&end=" + DAY_END
        + "&interval=H&period=Day").body());
    // An ord that does not resolve still answers with a JSON body, carrying error -1, the ord and
    // a message.
    assertEquals(-1, error.getInt("error"));
    assertEquals(missing, error.getString("ord"));
    assertTrue(error.getString("msg").startsWith("Invalid Aggregator Ord - "), error.toString());
  }

  @Test
  void loginGivesASessionCookie() throws Exception {
    String form = "j_username=admin&j_password=test-admin";
    HttpResponse<String> login = send(HttpRequest.newBuilder(URI.create(base + "/j_security_check"))
        .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
    assertEquals(200, login.statusCode());
    String session = login.headers().allValues("Set-Cookie").stream()
        .filter(c -> c.startsWith("JSESSIONID=")).map(c -> c.substring(0, c.indexOf(';'))).findFirst().orElseThrow();
    // Built without request(), so it has no Authorization header and only the session cookie
    // authenticates.
    HttpResponse<String> withCookie = send(HttpRequest.newBuilder(URI.create(base + "/ev/v2/stationName")).header("Cookie", session).GET());
    assertEquals(200, withCookie.statusCode());
    assertEquals("{\"name\":\"n4em\"}", withCookie.body().trim());
  }

  @Test
  void estateOverACustomRangeSkipsAnAggregatorWithoutMeters() throws Exception {
    ((BFolder) Sys.getStation().get("Energy")).add("Empty", new BMeterAggregator());
    String query = URLEncoder.encode("station:|slot:/Energy|neql:n:type='n4EnergyManager:MeterAggregator'", StandardCharsets.UTF_8);
    JSONArray estate = new JSONObject(get("v2/estate?neqlQuery=" + query + "&start=" + DAY_START + "&end=" + DAY_END
        + "&xAxisNormaliser=OUT&yAxisNormaliser=OUT").body()).getJSONArray("data");
    assertEquals(1, estate.length(), estate.toString());
    assertEquals(96, estate.getJSONObject(0).getDouble("x"), 1e-9);
  }

  @Test
  void aUserWithoutRightsGetsNoEstateOrAggextDataAndWritesNoFile() throws Exception {
    BRole none = new BRole();
    // The role has no permissions, so the guest sees nothing through it.
    none.setPermissions("");
    ((BRoleService) Sys.getService(BRoleService.TYPE)).add("none", none);
    BUser user = new BUser();
    user.setRoles("none");
    user.getAuthenticator().setPassword(BPassword.make("guest-pw1"));
    ((BUserService) Sys.getService(BUserService.TYPE)).add("guest", user);
    String guest = "Basic " + Base64.getEncoder().encodeToString("guest:guest-pw1".getBytes());

    String range = "&start=" + DAY_START + "&end=" + DAY_END;
    String query = URLEncoder.encode("station:|slot:/Energy/Building|neql:n:type='n4EnergyManager:MeterAggregator'", StandardCharsets.UTF_8);
    for (String path : List.of("v2/estate?neqlQuery=" + query + range + "&xAxisNormaliser=OUT&yAxisNormaliser=OUT",
        "v2/aggext?neqlQuery=" + query + range + "&interval=D&period=Day",
        "v2/aggext?neqlQuery=" + URLEncoder.encode(AGG, StandardCharsets.UTF_8) + range + "&interval=D&period=Day")) {
      // The same path gives the admin one entry and the guest none.
      assertEquals(1, new JSONObject(get(path).body()).getJSONArray("data").length(), path);
      assertEquals(0, new JSONObject(send(request(path).setHeader("Authorization", guest).GET()).body()).getJSONArray("data").length(), path);
    }

    TestStation.write("menus/guest.menu", "{items:[]}");
    TestStation.write("notes.txt", "notes");
    // Neither write takes effect: the guest lacks rights, and even the admin's write to a file
    // outside menus leaves it unchanged.
    send(request("v2/menu").setHeader("Authorization", guest).POST(HttpRequest.BodyPublishers.ofString(
        new JSONObject().put("file", "file:^menus/guest.menu").put("data", "{}").toString())));
    send(request("v2/menu").POST(HttpRequest.BodyPublishers.ofString(
        new JSONObject().put("file", "file:^notes.txt").put("data", "{}").toString())));
    assertEquals("{items:[]}", Files.readString(TestStation.home().toPath().resolve("menus/guest.menu")));
    assertEquals("notes", Files.readString(TestStation.home().toPath().resolve("notes.txt")));
  }

  @Test
  void niagaraVersionIsTheHostsMajorAndMinor() throws Exception {
    assertEquals(4.13, BNiagaraVersion.getVersion(null).getDouble("version"));
  }

  private static HttpRequest.Builder request(String path) {
    // Every path is served under /ev/. setHeader swaps the admin credentials when a test needs
    // another user.
    return HttpRequest.newBuilder(URI.create(base + "/ev/" + path)).header("Authorization", BASIC);
  }

  private static HttpResponse<String> get(String path) throws Exception {
    return send(request(path).GET());
  }

  private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
