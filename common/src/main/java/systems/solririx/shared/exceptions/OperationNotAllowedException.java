package systems.solririx.shared.exceptions;

/** The operation (for example a disabled generic page) is not allowed (HTTP 403). */
public class OperationNotAllowedException extends RuntimeException {
    public OperationNotAllowedException() {
        super("Operation not allowed");
    }

    public OperationNotAllowedException(String message) {
        super(message);
    }
}
