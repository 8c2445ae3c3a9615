/*
 * Shared AccessDeniedException subtype for blocked users, and the parent of
 * VirtualUserAuthorizationException.
 */
package systems.solririx.auth.exception;

import systems.solririx.shared.exceptions.AccessDeniedException;

public class UserIsBlockedException extends AccessDeniedException {
    public UserIsBlockedException(String message) {
        super(message);
    }
}
