/*
 * Subtype of UserIsBlockedException, so any handler for that type catches this too.
 */
package systems.solririx.usb.auth.exception;

public class VirtualUserAuthorizationException extends UserIsBlockedException {
    public VirtualUserAuthorizationException(String message) {
        super(message);
    }
}
