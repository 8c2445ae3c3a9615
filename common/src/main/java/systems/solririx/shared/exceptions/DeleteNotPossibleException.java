package systems.solririx.shared.exceptions;

/** The item cannot be deleted (HTTP 409). */
public class DeleteNotPossibleException extends RuntimeException {
    public DeleteNotPossibleException() {
        super("Delete not possible");
    }
}
