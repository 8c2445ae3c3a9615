package systems.solririx.shared.exceptions;

/** The current user may not do this (HTTP 403). */
public class AccessDeniedException extends RuntimeException {
    public AccessDeniedException(String message) {
        super(message);
    }
}
