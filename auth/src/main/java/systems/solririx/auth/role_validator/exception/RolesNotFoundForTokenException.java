/*
 * Access-denied exception for a login whose token has no roles; it hands only the login to
 * AccessDeniedException.
 */
package systems.solririx.auth.role_validator.exception;

import systems.solririx.shared.exceptions.AccessDeniedException;

public class RolesNotFoundForTokenException extends AccessDeniedException {
    public RolesNotFoundForTokenException(String login) {
        super(login);
    }
}
