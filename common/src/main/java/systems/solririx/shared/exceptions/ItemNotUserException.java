package systems.solririx.shared.exceptions;

/** The item belongs to another user (HTTP 403). */
public class ItemNotUserException extends RuntimeException {
    public ItemNotUserException() {
        super("Item does not belong to the current user");
    }
}
