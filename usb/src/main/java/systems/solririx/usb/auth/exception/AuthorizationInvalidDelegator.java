/*
 * Subtype of the shared AuthorizationFailedException, so handlers for that type catch this too;
 * the message passes straight through.
 */
package systems.solririx.usb.auth.exception;

import systems.solririx.shared.exceptions.AuthorizationFailedException;

public class AuthorizationInvalidDelegator extends AuthorizationFailedException {
    public AuthorizationInvalidDelegator(String message) {
        super(message);
    }
}
