/*
 * Signals a missing item; all three ways of building it give the message "Item not found: "
 * followed by the id.
 */
package systems.solririx.shared.exceptions;

import java.io.Serializable;

/** No item with the given id or key (HTTP 404). */
public class ItemNotFoundException extends RuntimeException {
    public ItemNotFoundException(String message) {
        super(message);
    }

    public ItemNotFoundException(Serializable id) {
        super("Item not found: " + id);
    }

    /**
     * Takes any Object, not only a Serializable id.
     */
    public static ItemNotFoundException fromId(Object id) {
        return new ItemNotFoundException("Item not found: " + id);
    }
}
