package systems.solririx.shared.exceptions;

/** An item to be edited carries no id (HTTP 400). */
public class ItemDoesNotContainsIdValueException extends RuntimeException {
    public ItemDoesNotContainsIdValueException() {
        super("Item to edit does not contain an id");
    }
}
