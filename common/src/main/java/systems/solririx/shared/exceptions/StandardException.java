package systems.solririx.shared.exceptions;

import java.io.Serializable;

/**
 * A refused request whose message is a message key; the target names what it concerns (a login, a
 * role name, ...), may be null. HTTP 400.
 */
public class StandardException extends RuntimeException {
    private final Serializable target;

    public StandardException(Serializable target, String message) {
        super(message);
        this.target = target;
    }

    public Serializable getTarget() {
        return target;
    }
}
