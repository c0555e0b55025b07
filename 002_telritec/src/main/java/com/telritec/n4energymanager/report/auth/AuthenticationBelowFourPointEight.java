package com.telritec.n4energymanager.report.auth;

/**
 * Login of Niagara 4 before 4.8: the "j_security_check" servlet, with the same logout servlet and cookies.
 */
public final class AuthenticationBelowFourPointEight {

    private AuthenticationBelowFourPointEight() {
    }

    public static class Niagara4Parameters extends AuthenticationAboveFourPointEight.Niagara4HeaderParameters {
        @Override
        public String getLoginServletName() {
            return "j_security_check";
        }
    }
}
