/*
 * Login parameters for newer stations: the "login" and "logout" servlets and the JSESSIONID and
 * niagara_userid cookie names taken from AuthClient.
 */
package com.telritec.n4energymanager.report.auth;

/**
 * Login of Niagara 4.8 and later: the "login" servlet.
 */
public final class AuthenticationAboveFourPointEight {

    private AuthenticationAboveFourPointEight() {
    }

    /**
     * The parameters for older stations extend this class and override only the login servlet
     * name.
     */
    public static class Niagara4HeaderParameters implements AuthClient.NiagaraParameters {
        @Override
        public String getLoginServletName() {
            return "login";
        }

        @Override
        public String getLogoutServletName() {
            return "logout";
        }

        @Override
        public String getSessionCookieName() {
            return AuthClient.SESSION_COOKIE_NAME;
        }

        @Override
        public String getUserCookieName() {
            return AuthClient.USER_COOKIE_NAME;
        }
    }
}
