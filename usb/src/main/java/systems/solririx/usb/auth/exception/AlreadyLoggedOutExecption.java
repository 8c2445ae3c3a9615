/*
 * Checked exception for a token found in neither header nor session; the message ends with that
 * token.
 */
package systems.solririx.usb.auth.exception;

import java.nio.file.AccessDeniedException;

public class AlreadyLoggedOutExecption extends AccessDeniedException {
    public AlreadyLoggedOutExecption(String token){
        super("Token cannot be found neither in header, neither in context session, probably already logged out: "+token);
    }
}
