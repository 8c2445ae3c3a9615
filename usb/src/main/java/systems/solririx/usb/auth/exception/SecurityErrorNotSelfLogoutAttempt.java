package systems.solririx.usb.auth.exception;

import systems.solririx.usb.auth.client.utils.SecurityUtils;

public class SecurityErrorNotSelfLogoutAttempt extends Exception {
    /**
     * Checked. The message names both tokens, each passed through SecurityUtils.mask.
     */
    public SecurityErrorNotSelfLogoutAttempt(String token1, String token) {
        super("Logout not possible for token "+SecurityUtils.mask(token1)+" while session token differs "+ SecurityUtils.mask(token));
    }

    public SecurityErrorNotSelfLogoutAttempt(String s) {
        super(s);
    }
}
