/*
 * Wraps the HTTP calls to a configurable weather service: geocoding a free-text place query,
 * fetching a temperature series for a coordinate and time range, and reading the weather licence
 * features. Each call builds a fresh connection through serverUrl and connection, applies the
 * shared static TIMEOUT, adds the same identity and licence headers, reads the whole body and
 * closes the connection in finally. Outcomes come back as Result values rather than exceptions,
 * and any exception caught becomes a failure carrying its message. The nested SearchResult,
 * LicenceInfoResp and LicenceExceeded classes are the plain data carriers these calls return.
 */
package com.telritec.n4energymanager.weather;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.util.EV;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.nre.util.tuple.Pair;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;

import javax.baja.naming.BIpHost;
import javax.baja.net.HttpConnection;
import javax.baja.net.HttpsConnection;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;

class N4EmWeatherApi {
    private static URL serverUrl() throws MalformedURLException {
        // The base address can be overridden with the n4em.weather.url system property, which is
        // read on every request, so a change takes effect on the next call; a malformed value
        // throws MalformedURLException, which each caller turns into a failed Result.
        return new URL(System.getProperty("n4em.weather.url", "https://api.weather-service.example"));
    }

    private static HttpConnection connection(URL url){
        // getPort returns -1 when the URL names no port, so the scheme's default is used, e.g. 443
        // for an https URL without a port.
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        // The scheme is decided by a prefix of the full URL string, so any URL starting with https
        // gets an HttpsConnection.
        if(url.toString().startsWith("https")){
            return new HttpsConnection(new BIpHost(url.getHost()), port, url.toString());
        }
        return new HttpConnection(new BIpHost(url.getHost()), port, url.toString());
    }

    /**
     * Returns one SearchResult per element of the JSON array the server sends, in the server's
     * order; an empty array gives an empty list, not a failure.
     */
    static Result<List<SearchResult>> geocode(String query) {
        HttpConnection conn = null;
        try{
            conn = N4EmWeatherApi.connection(serverUrl());
            conn.setTimeout(TIMEOUT);

            conn.setRequestMethod("GET");
            N4EmWeatherApi.addRequestHeaders(conn);
            // The trimmed query is form-encoded as UTF-8, so "New York " becomes
            // location=New+York; a null query throws on trim and ends as a failure.
            final String endpoint = "/weather/v1/geocode?location=" + URLEncoder.encode(query.trim(), StandardCharsets.UTF_8);
            EV.WEATHER.fine("Requesting " + endpoint);
            int resp  = conn.newRequest(endpoint);
            EV.WEATHER.fine("Resp code " + resp + " req: " + endpoint);
            // The body is read before the status check so it can be hex-dumped for every response,
            // successful or not.
            byte[] bytes = conn.readContent();
            logResponse(bytes);
            if(resp==200){
                String data = new String(bytes, StandardCharsets.UTF_8);
                JSONArray array = new JSONArray(data);
                List<SearchResult> results = new ArrayList<>();

                for(int i=0; i<array.length();i++) {
                    // The untrimmed query is stored as userQuery on every result.
                    SearchResult result = SearchResult.fromRest(query,array.getJSONObject(i));
                    results.add(result);
                }

                return Result.ok(results);
            }else{
                EV.WEATHER.finest("Resp code " + resp + " req: " + endpoint);
                return Result.fail("Request failed : " + resp);
            }
        }catch (Exception e){
            EV.WEATHER.log(Level.SEVERE, "Request failed ", e);
            return Result.fail(e.getMessage(),e);
        }finally {
            if(conn != null){
                conn.close();
            }
        }
    }

    /**
     * Sets the timeout used by every later request; the long millisecond count is narrowed to int.
     */
    public static void setTimeout(BRelTime timeout){
        TIMEOUT = (int) timeout.getMillis();
    }

    /**
     * Shared by all three requests; the default 20000 ms is 20 seconds.
     */
    private static int TIMEOUT = 20000;
    /**
     * On success the value is either a List of (time, Double) pairs or, for status 509, a
     * LicenceExceeded, so callers must check the value's type as well as isSuccess.
     */
    static Result<Object> fetchTemp(int weatherLocationsLimit, String latitude, String longitude, BAbsTime from, BAbsTime to){
        HttpConnection conn = null;
        try{
            conn = N4EmWeatherApi.connection(serverUrl());
            conn.setTimeout(TIMEOUT);
            conn.setRequestMethod("GET");

            // Coordinates are inserted as given, without encoding; times are sent as epoch
            // seconds, e.g. 1700000000123 ms becomes start=1700000000.
            final String endpoint = "/weather/v1/weather?longitude=" + longitude + "&latitude=" + latitude
                    + "&start="+(from.getMillis()/1000) + "&end="+(to.getMillis()/1000) + "&limit=" + weatherLocationsLimit;

            String enc = endpoint.trim();
            N4EmWeatherApi.addRequestHeaders(conn);

            EV.WEATHER.fine("Requesting " + enc);
            int resp  = conn.newRequest(enc);
            EV.WEATHER.fine("Requesting " + enc  + " resp "+ resp);
            byte[] bytes = conn.readContent();
            String data = new String(bytes, StandardCharsets.UTF_8);
            logResponse(bytes);
            if(resp==200){
                JSONObject weatherResp = new JSONObject(data);
                List<Pair<BAbsTime,Object>> results = new ArrayList<>();

                // A body without a weather array, or entries lacking ts or val, yield fewer pairs
                // and possibly an empty list rather than a failure.
                if(weatherResp.has("weather")){
                    JSONArray weather = weatherResp.getJSONArray("weather");
                    for (int i = 0; i < weather.length(); i++) {
                         JSONObject obj = weather.getJSONObject(i);
                          if(obj.has("ts") && obj.has("val")){
                              // A ts value that BAbsTime.make cannot parse throws here and fails
                              // the whole request, dropping pairs already collected.
                              BAbsTime time = BAbsTime.make(obj.getString("ts"));
                              double temp = obj.getDouble("val");
                              results.add(new Pair<>(time, temp));
                          }
                    }
                }
                return Result.ok(results);
            }else{
                // Every non-200 body is parsed as a JSON object, so an error page that is not JSON
                // throws and is reported through the catch block instead.
                JSONObject licenceMessage = new JSONObject(data);
                if(resp==509){    //509 Denotes licensing limit exceeded
                    // Fields missing from the body keep the default message and url of
                    // LicenceExceeded.
                    LicenceExceeded exceeded = new LicenceExceeded();
                    if(licenceMessage.has("message"))
                        exceeded.message = licenceMessage.getString("message");
                    if(licenceMessage.has("url"))
                        exceeded.url = licenceMessage.getString("url");
                    return Result.ok(exceeded);
                }
                if(licenceMessage.has("message")){
                    return Result.fail("Request failed : " + licenceMessage.get("message"));
                }else {
                    return Result.fail("Request failed : " + data);
                }
            }

        }catch (Exception e){
            EV.WEATHER.log(Level.SEVERE, "Failed to fetch weather data ", e);
            return Result.fail(e.getMessage(),e);
        }finally {
            if(conn != null){
                conn.close();
            }
        }
    }

    private static void logResponse(byte[] bytes) {
        final Level level = EV.WEATHER.getLevel();
        // The hex dump runs only when the level is exactly FINEST; ALL, coarser levels and an
        // unset null level all skip it.
        if(Objects.nonNull(level) && level.equals(Level.FINEST)){
            ByteArrayUtil.hexDump(bytes);
        }
    }

    /**
     * These defaults stand when the licence response has no weather feature or omits a field:
     * approved, no expiry, limit "0" and no locations.
     */
    public static class LicenceInfoResp {
        public Boolean approved = true;
        public String expiryDate = "";
        public String limit = "0";
        public List<String> locations = Collections.emptyList();
    }

    /**
     * The body is a JWT whose features claim holds a JSON array; only entries named weather update
     * the result, and a later weather entry overwrites an earlier one field by field.
     */
    static Result<LicenceInfoResp> fetchLicenceInfo(){
        HttpConnection conn = null;
        try{
            conn = N4EmWeatherApi.connection(serverUrl());
            conn.setTimeout(TIMEOUT);
            conn.setRequestMethod("GET");

            final String endpoint = "/licence/v1/features?key=" +getHostId() ;

            N4EmWeatherApi.addRequestHeaders(conn);

            EV.WEATHER.fine("Requesting " + endpoint);
            int resp  = conn.newRequest(endpoint);
            EV.WEATHER.fine("Requesting " + endpoint  + " resp "+ resp);
            byte[] bytes = conn.readContent();
            logResponse(bytes);
            if(resp==200){
                LicenceInfoResp info = new LicenceInfoResp();
                String jwt = new String(bytes, StandardCharsets.UTF_8);
                // A body that is not a well-formed JWT throws here and becomes a failure.
                DecodedJWT decodedJWT = JWT.decode(jwt);
                String payload = decodedJWT.getClaim("features").toString();
                JSONArray features = new JSONArray(payload);

                for(int i=0;i < features.length();i++){
                    JSONObject f = features.getJSONObject(i);
                    if(f.has("name") && f.getString("name").equals("weather")){
                        if(f.has("approved")){
                            info.approved = f.getBoolean("approved");
                        }
                        if(f.has("expires")){
                            try{
                                // Keeps only the text before the first space, e.g. "a b" gives
                                // "a"; if this throws, the error is logged and the earlier expiry
                                // value stays.
                                String expiryDate = f.getString("expires").split(" ")[0];
                                info.expiryDate = expiryDate;
                            }catch (Exception e){
                                EV.WEATHER.log(Level.SEVERE, "Failed to parse expiry date ", e);
                            }
                        }
                        if(f.has("attributes")){
                            JSONArray attributes = f.getJSONArray("attributes");
                            for(int j=0;j < attributes.length();j++){
                                JSONObject attr = attributes.getJSONObject(j);
                                if(attr.has("name")){
                                    // Attribute names are compared with equals on the raw value,
                                    // so only the exact strings limit and locations match.
                                    if(attr.get("name").equals("limit")){
                                        EV.WEATHER.fine("Limit "+attr.getString("value"));
                                        info.limit = attr.getString("value");
                                    }
                                    if(attr.get("name").equals("locations")){
                                        EV.WEATHER.fine("Location "+attr.getString("value"));
                                        try {
                                            String locations = attr.getString("value");
                                            // Splits on semicolons, e.g. "a;b" gives [a, b]; the
                                            // list from Arrays.asList is fixed-size.
                                            info.locations = Arrays.asList(locations.split(";"));
                                        }catch (Exception e){
                                            EV.WEATHER.log(Level.SEVERE, "Failed to parse locations ", e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return Result.ok(info);
            }else{
                return Result.fail("Request failed : " + resp);
            }

        }catch (Exception e){
            EV.WEATHER.log(Level.SEVERE, "Failed to fetch weather licence info ", e);
            return Result.fail(e.getMessage(),e);
        }finally {
            if(conn != null){
                conn.close();
            }
        }
    }

    /**
     * The host id is sent as authtoken here and also as the key parameter of the licence query.
     */
    private static void addRequestHeaders(HttpConnection conn) {
        conn.setRequestHeader("authtoken", getHostId());
        conn.setRequestHeader("name", getHostName());

        String brand = "na";
        String weatherLocationsLimit = "0";
        Optional<BN4EnergyManager> n4em = BN4EnergyManager.get();
        // Without a BN4EnergyManager instance the headers fall back to brand na and a limit of 0.
        if(n4em.isPresent()){
            brand = n4em.get().getLicenseManager().getBrandName();
            weatherLocationsLimit = Integer.toString(n4em.get().getLicenseManager().getWeatherLocationsLimit());
        }
        conn.setRequestHeader("n4em-brand",  brand);
        conn.setRequestHeader("weatherLocationsLimit",  weatherLocationsLimit);
    }

    private static String getHostId(){
        return Sys.getHostId();
    }

    private static  String getHostName(){
        // Prefixed with N4EM_, e.g. host name x is sent as N4EM_x.
        return "N4EM_"+Sys.getHostName();
    }



    /**
     * One geocoding match, whose fields may be null; fromJson reads back what toJson writes, while
     * fromRest reads the server's format, where the name comes from the location key.
     */
    public static class SearchResult {
        public String name;
        public Double latitude;
        public Double longitude;
        public String userQuery;

        public SearchResult() {
        }

        public SearchResult(String name, Double latitude, Double longitude, String userQuery) {
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.userQuery = userQuery;
        }

        @Override
        public String toString() {
           return toJson().toString();
        }

        /**
         * Nulls become "" or 0.0 so all four keys are always present; a round trip through
         * fromJson therefore turns a missing latitude into 0.0.
         */
        public JSONObject toJson(){
            JSONObject obj = new JSONObject();
            obj.put("name", name == null ? "" : name);
            obj.put("latitude", latitude == null ? 0.0 : latitude.doubleValue());
            obj.put("longitude", longitude == null ? 0.0 : longitude.doubleValue());
            obj.put("userQuery", userQuery == null ? "" : userQuery);
            return obj;
        }

        public static SearchResult fromJson(String data){
            JSONObject obj = new JSONObject(data);
            return SearchResult.fromJson(obj);
        }

        /**
         * Keys absent from the object leave the matching field null.
         */
        public static SearchResult fromJson(JSONObject data){
            SearchResult r = new SearchResult();
            if(data.has("userQuery"))
                r.userQuery = data.getString("userQuery");
            if(data.has("name"))
                r.name = data.getString("name");
            if(data.has("latitude"))
                r.latitude = data.getDouble("latitude");
            if(data.has("longitude"))
                r.longitude = data.getDouble("longitude");
            return r;
        }

        public static SearchResult fromRest(String query, JSONObject data){
            SearchResult r = new SearchResult();
            if(data.has("location"))
                r.name = data.getString("location");
            if(data.has("latitude"))
                r.latitude = data.getDouble("latitude");
            if(data.has("longitude"))
                r.longitude = data.getDouble("longitude");
            r.userQuery = query;
            return r;
        }
    }

    /**
     * Returned as a successful value when the service answers 509; the defaults remain where its
     * body gives no message or url.
     */
    public static class LicenceExceeded {
        public String message = "Weather data for location is unavailable. Licence limit exceeded";
        public String url = "https://www.weather-service.example";
    }



}
