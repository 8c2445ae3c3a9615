/*
 * Checked exception raised when a logout names a token other than the current session token.
 */
package systems.solririx.usb.auth.exception;

import systems.solririx.usb.auth.client.utils.SecurityUtils;

public class SecurityErrorNotSelfLogoutAttempt extends Exception {
    /**
     * Checked. The message names both tokens, each passed through SecurityUtils.mask.
     */
    public SecurityErrorNotSelfLogoutAttempt(String logoutToken, String sessionToken) {
        super("Logout not possible for token "+SecurityUtils.mask(logoutToken)+" while session token differs "+ SecurityUtils.mask(sessionToken));
    }

    /**
     * This form passes the message through unchanged, so nothing in it is masked.
     */
    public SecurityErrorNotSelfLogoutAttempt(String message) {
        super(message);
    }
}
