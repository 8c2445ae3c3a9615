package systems.solririx.shared.exceptions;

/** An item to be added already carries an id. */
public class ItemForAddContainsIdException extends RuntimeException {
    public ItemForAddContainsIdException() {
        super("Item for add contains id");
    }
}
