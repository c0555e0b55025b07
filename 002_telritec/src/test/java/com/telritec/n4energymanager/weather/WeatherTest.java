/*
 * Runs the weather service against a local weather HTTP server on a free port, whose address goes
 * into the n4em.weather.url system property before the shared test station boots. The service
 * found through the licence component is kept for all tests. One test uses the public find,
 * register and doSync paths on an unlicensed station and expects nothing to happen. The other goes
 * past the licence checks, through reflection into addWeatherStation and a direct syncReadings
 * call with a location limit of one. It checks geocoding, history naming, hourly sync and the
 * refusal of a second location.
 */
package com.telritec.n4energymanager.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telritec.n4energymanager.TestStation;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.util.EV;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.List;

import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BString;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.weather.WeatherServer;

class WeatherTest {

  private static final long HOUR = 3600_000L;

  private static BN4EMWeatherService service;

  @BeforeAll
  static void boot() throws Exception {
    int port;
    // Port 0 lets the operating system pick a free port; the socket is closed right away so the
    // weather server can bind that port.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    WeatherServer.main(new String[] {Integer.toString(port)});
    System.setProperty("n4em.weather.url", "http://127.0.0.1:" + port);
    TestStation.boot();
    service = BN4EnergyManager.get().orElseThrow().getWeatherService();
  }

  @AfterAll
  static void stop() {
    TestStation.stop();
  }

  @Test
  void unlicensedStationFindsRegistersAndSyncsNothing() {
    // Unlicensed, find answers an empty JSON array, and register answers false and adds no child.
    assertEquals("[]", service.find(BString.make("New York")).getString());
    assertEquals(BBoolean.FALSE, service.register(BString.make("{\"name\":\"Paris\",\"latitude\":48.8566,\"longitude\":2.3522}")));
    assertNull(service.get("Paris"));

    BWeatherStation ws = new BWeatherStation();
    service.add("Unlicensed", ws);
    BWeatherStationPoint point = new BWeatherStationPoint();
    ws.add("temperature", point);
    // A hand-made station and point must sync nothing: no history ord is set and no aggregator is
    // made.
    point.doSync();
    assertTrue(point.getHistory().isNull());
    assertNull(point.getAggregator());
  }

  @Test
  void behindTheCheckGeocodeRegisterSyncAndLicenceLimit() throws Exception {
    Result<List<N4EmWeatherApi.SearchResult>> found = N4EmWeatherApi.geocode("New York");
    assertTrue(found.isSuccess());
    assertEquals(1, found.getValue().size());
    N4EmWeatherApi.SearchResult place = found.getValue().get(0);
    assertEquals("New York, United States", place.name);
    assertEquals(-74.006, place.longitude, 1e-9);

    BWeatherStationPoint point = register(place);
    BWeatherStation ws = (BWeatherStation) point.getParent();
    assertEquals(40.7128, ws.getLatitude(), 1e-9);

    long[] first = sync(point, 1);
    // The expected history ord carries the place's latitude, longitude and the point name, and the
    // aggregator's only meter points at that same history.
    assertEquals("history:/n4EnergyManager/LA40_713LO-74_006PTtemperature", point.getHistory().toString());
    assertEquals(point.getHistory(), point.getAggregator().getMeters()[0].getOrd());
    assertTrue(ws.getLicensed());
    // The first record sits one hour after WEATHER_HIS_START, the last within an hour of now, and
    // the count equals the span in hours plus one. Records are therefore hourly without gaps: a
    // 10-hour span means 11 records.
    assertEquals(BN4EMWeatherService.WEATHER_HIS_START.getMillis() + HOUR, first[1]);
    assertEquals(System.currentTimeMillis() / HOUR, first[2] / HOUR, 1);
    assertEquals((first[2] - first[1]) / HOUR + 1, first[0]);

    long[] second = sync(point, 1);
    // A second sync only appends the hours by which the last record moved, so the count grows by
    // exactly that many and no earlier hour is written twice.
    assertEquals(first[0] + (second[2] - first[2]) / HOUR, second[0]);

    BWeatherStationPoint london = register(N4EmWeatherApi.geocode("London").getValue().get(0));
    sync(london, 1);
    BWeatherStation londonStation = (BWeatherStation) london.getParent();
    // With the limit at one, a second location is left unlicensed, shows the not-licensed icon and
    // sets the licence message.
    assertFalse(londonStation.getLicensed());
    assertEquals(BWeatherStation.NOT_LICENSED_ICON, londonStation.getIcon());
    assertTrue(service.getLicenceMessage().startsWith("Weather data for location is unavailable. Licence limit exceeded"));
    assertTrue(service.getLicenceMessage().endsWith("https://www.weather-service.example"));
  }

  /** What doRegister runs once the licence check has passed, with the JSON that find answers. */
  private static BWeatherStationPoint register(N4EmWeatherApi.SearchResult place) throws Exception {
    Method add = BN4EMWeatherService.class.getDeclaredMethod("addWeatherStation", N4EmWeatherApi.SearchResult.class);
    add.setAccessible(true);
    // The place is round-tripped through JSON, as find would answer it. The new station is then
    // looked up by its escaped name, since names like New York, United States hold characters not
    // allowed in slot names.
    add.invoke(service, N4EmWeatherApi.SearchResult.fromJson(place.toJson().toString()));
    return (BWeatherStationPoint) ((BWeatherStation) service.get(SlotPath.escape(place.name))).get("temperature");
  }

  /** The sync behind doSync's licence check, with the licence's location limit: the history's record count, first and last time. */
  private static long[] sync(BWeatherStationPoint point, int limit) throws Exception {
    point.syncReadings(limit);
    try (HistorySpaceConnection conn = EV.getDbConnection()) {
      BIHistory his = (BIHistory) point.getHistory().get(point);
      // Reads every record from BAbsTime.NULL to now; an empty history gives {0, 0, 0}.
      long[] times = conn.timeQuery(his, BAbsTime.NULL, BAbsTime.now()).cursor().stream()
          .mapToLong(r -> r.getTimestamp().getMillis()).toArray();
      return times.length == 0 ? new long[] {0, 0, 0} : new long[] {times.length, times[0], times[times.length - 1]};
    }
  }
}
