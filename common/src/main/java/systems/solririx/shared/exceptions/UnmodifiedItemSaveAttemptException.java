package systems.solririx.shared.exceptions;

/** An edit that may not be saved as it is (HTTP 400). */
public class UnmodifiedItemSaveAttemptException extends RuntimeException {
    public UnmodifiedItemSaveAttemptException(String message) {
        super(message);
    }
}
