package systems.solririx.auth.exception;

/**
 * Unchecked; the caller supplies the whole message text.
 */
public class LogoutException extends RuntimeException {
    public LogoutException(String message) {
        super(message);
    }
}
