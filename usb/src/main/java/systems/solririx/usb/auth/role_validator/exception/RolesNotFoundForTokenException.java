/*
 * AccessDeniedException subtype that passes the caller's message through unchanged, so this case
 * can be caught on its own.
 */
package systems.solririx.usb.auth.role_validator.exception;

import systems.solririx.shared.exceptions.AccessDeniedException;

public class RolesNotFoundForTokenException extends AccessDeniedException {

    public RolesNotFoundForTokenException(String message) {
        super(message);
    }
}
