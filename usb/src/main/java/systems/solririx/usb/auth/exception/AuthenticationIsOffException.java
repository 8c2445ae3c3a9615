/*
 * Checked exception, built on java.nio.file.AccessDeniedException, that carries only the caller's
 * message.
 */
package systems.solririx.usb.auth.exception;

import java.nio.file.AccessDeniedException;

public class AuthenticationIsOffException extends AccessDeniedException {
    public AuthenticationIsOffException(String errorMessage) {
        super(errorMessage);
    }
}
