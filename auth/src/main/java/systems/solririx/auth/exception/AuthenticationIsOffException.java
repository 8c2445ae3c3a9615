/*
 * Checked NIO AccessDeniedException; the message is passed as its file argument, which getMessage
 * returns.
 */
package systems.solririx.auth.exception;

import java.nio.file.AccessDeniedException;

public class AuthenticationIsOffException extends AccessDeniedException {
    public AuthenticationIsOffException(String errorMessage) {
        super(errorMessage);
    }
}
