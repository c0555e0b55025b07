/*
 * Opens and closes a station web session over HTTP. login() posts the URL-encoded credentials,
 * reads the whole reply, accepts any 2xx or 3xx status and keeps the name=value part of the first
 * JSESSIONID Set-Cookie header. logout() sends that cookie together with the user cookie in a GET
 * and clears it on success. That saved cookie is the only state the two calls share, so logout()
 * does nothing until a login() has succeeded.
 */
package com.telritec.n4energymanager.report.auth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Logs a station user in through the station's login servlet (a form POST of j_username and j_password)
 * and out again through its logout servlet. The report server renders report pages with the session this opens.
 */
public class AuthClient {

    /** The servlet and cookie names of a Niagara version's login. */
    public interface NiagaraParameters {
        String getLoginServletName();

        String getLogoutServletName();

        String getSessionCookieName();

        String getUserCookieName();
    }

    public static final String SESSION_COOKIE_NAME = "JSESSIONID";
    public static final String USER_COOKIE_NAME = "niagara_userid";
    /**
     * Connect and read timeout in milliseconds, 20 seconds, applied to both requests.
     */
    private static final int TIMEOUT = 20000;

    private final URL loginUrl;
    private final URL logoutUrl;
    private final String user;
    private final String password;
    private String sessionCookie;

    public AuthClient(URL loginUrl, URL logoutUrl, String user, String password) {
        this.loginUrl = loginUrl;
        this.logoutUrl = logoutUrl;
        this.user = user;
        this.password = password;
    }

    /**
     * Logs in.
     * @return the Set-Cookie value of the session cookie ("JSESSIONID=...; Path=/; HttpOnly")
     * @throws IOException when the station refuses the credentials or sends no session
     */
    public String login() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) loginUrl.openConnection();
        try {
            // Redirects are not followed, so the cookie is read from this first reply and a 3xx
            // status is judged by the check below rather than replaced by the redirect target's
            // status.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] body = ("j_username=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
                    + "&j_password=" + URLEncoder.encode(password, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int status = conn.getResponseCode();
            // The reply body is read to its end before the status is judged, so it is consumed on
            // failure as well.
            drain(conn, status);
            // Only 2xx and 3xx pass: 302 goes on to the cookie search, while 401 or 500 throws.
            if (status < 200 || status >= 400) {
                throw new IOException("Login of " + user + " at " + loginUrl + " failed: HTTP " + status);
            }
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                // Header names are compared ignoring case, and the status line appears in
                // HttpURLConnection's map under a null key, so that key is skipped.
                if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) {
                    continue;
                }
                for (String cookie : header.getValue()) {
                    if (cookie.trim().startsWith(SESSION_COOKIE_NAME + "=")) {
                        // Keeps only the name=value pair for the Cookie header of logout():
                        // "JSESSIONID=abc; Path=/; HttpOnly" is saved as "JSESSIONID=abc", while
                        // the full header is returned.
                        sessionCookie = cookie.trim().split(";")[0];
                        return cookie.trim();
                    }
                }
            }
            throw new IOException("Login of " + user + " at " + loginUrl + " returned no " + SESSION_COOKIE_NAME + " cookie");
        } finally {
            conn.disconnect();
        }
    }

    /** Ends the session opened by login(). */
    public void logout() throws IOException {
        // With no session from login() there is nothing to end, so no request is sent.
        if (sessionCookie == null) {
            return;
        }
        HttpURLConnection conn = (HttpURLConnection) logoutUrl.openConnection();
        try {
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("GET");
            // The user cookie goes beside the session, e.g. user "admin" gives "JSESSIONID=abc;
            // niagara_userid=admin".
            conn.setRequestProperty("Cookie", sessionCookie + "; " + USER_COOKIE_NAME + "=" + user);
            int status = conn.getResponseCode();
            drain(conn, status);
            if (status < 200 || status >= 400) {
                throw new IOException("Logout of " + user + " at " + logoutUrl + " failed: HTTP " + status);
            }
            // Cleared only after a successful reply, so after a failed logout the same session can
            // be tried again.
            sessionCookie = null;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Reads the reply to its end and closes it; a status of 400 or more reads the error stream,
     * which may be null when the reply has no body.
     */
    private static void drain(HttpURLConnection conn, int status) throws IOException {
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in != null) {
            try (InputStream i = in) {
                i.readAllBytes();
            }
        }
    }
}
