package systems.solririx.auth.exception;

import systems.solririx.auth.client.utils.SecurityUtils;

public class SecurityErrorNotSelfLogoutAttempt extends Exception {
    public SecurityErrorNotSelfLogoutAttempt(String logoutToken, String sessionToken){
        // Both tokens are passed through SecurityUtils.mask before they go into the message.
        super("Logout not possible for token "+ SecurityUtils.mask(logoutToken)+" while session token differs "+ SecurityUtils.mask(sessionToken));
    }

    public SecurityErrorNotSelfLogoutAttempt(String message){
        super(message);
    }
}
