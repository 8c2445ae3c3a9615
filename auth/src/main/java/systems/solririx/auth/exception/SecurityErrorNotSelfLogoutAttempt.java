package systems.solririx.auth.exception;

import systems.solririx.auth.client.utils.SecurityUtils;

public class SecurityErrorNotSelfLogoutAttempt extends Exception {
    public SecurityErrorNotSelfLogoutAttempt(String logoutToken, String sessionToken){
        // Only the session token is passed through SecurityUtils.mask before it goes into the
        // message.
        super("Logout not possible for token "+logoutToken+" while session token differs "+ SecurityUtils.mask(sessionToken));
    }

    public SecurityErrorNotSelfLogoutAttempt(String message){
    }
}
