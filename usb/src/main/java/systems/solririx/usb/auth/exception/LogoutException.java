package systems.solririx.usb.auth.exception;

/**
 * Unchecked, so callers need not declare it; the message is the only detail.
 */
public class LogoutException extends RuntimeException {
    public LogoutException(String message) {
        super(message);
    }
}
