/*
 * Subtype of AuthorizationFailedException that passes its message straight to the parent.
 */
package systems.solririx.auth.exception;

import systems.solririx.shared.exceptions.AuthorizationFailedException;

public class AuthorizationInvalidDelegator extends AuthorizationFailedException {
    public AuthorizationInvalidDelegator(String message) {
        super(message);
    }
}
