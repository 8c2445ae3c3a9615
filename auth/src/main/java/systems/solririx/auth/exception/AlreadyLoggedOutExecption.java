/*
 * Checked NIO AccessDeniedException whose formatted message, embedding the token, is passed as its
 * file argument.
 */
package systems.solririx.auth.exception;

import java.nio.file.AccessDeniedException;

public class AlreadyLoggedOutExecption extends AccessDeniedException {
    public AlreadyLoggedOutExecption(String token) {
        super(String.format("Token cannot be found neither in header, neither in context session, probably already logged out: %s", token));
    }
}
