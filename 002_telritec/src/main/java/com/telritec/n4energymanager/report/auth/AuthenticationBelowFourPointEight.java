package com.telritec.n4energymanager.report.auth;

/**
 * Login of Niagara 4 before 4.8: the "j_security_check" servlet.
 */
public final class AuthenticationBelowFourPointEight {

    private AuthenticationBelowFourPointEight() {
    }

    public static class Niagara4Parameters implements AuthClient.NiagaraParameters {
        @Override
        public String getLoginServletName() {
            return "j_security_check";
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
