/*
 * StandardException taking a target and a message, or just a message, in which case the target is
 * null.
 */
package systems.solririx.auth.exception;

import java.io.Serializable;

import systems.solririx.shared.exceptions.StandardException;

public class ScopeException extends StandardException {

    public ScopeException(Serializable target, String errorMessage) {
        super(target, errorMessage);
    }

    public ScopeException(String errorMessage) {
        super(null, errorMessage);
    }
}
