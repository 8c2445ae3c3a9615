/*
 * Subtype of the shared AccessDeniedException, not the java.nio.file one; the message passes
 * straight through.
 */
package systems.solririx.usb.auth.exception;

import systems.solririx.shared.exceptions.AccessDeniedException;

public class UserIsBlockedException extends AccessDeniedException {
    public UserIsBlockedException(String msg) {
        super(msg);
    }
}
