/*
 * Extends Throwable directly, so it is checked but missed by catch (Exception); the message is the
 * token itself.
 */
package systems.solririx.usb.auth.exception;

public class TokenExpiredException extends Throwable {
    public TokenExpiredException(String token) {
        super(token);
    }
}
