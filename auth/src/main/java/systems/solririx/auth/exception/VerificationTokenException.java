/*
 * StandardException taking a target and a message, or just a message, in which case the target is
 * null.
 */
package systems.solririx.auth.exception;

import java.io.Serializable;

import systems.solririx.shared.exceptions.StandardException;

public class VerificationTokenException extends StandardException {
    public VerificationTokenException(Serializable target, String errorMessage) {
        super(target, errorMessage);
    }

    public VerificationTokenException(String errorMessage) {
        super(null, errorMessage);
    }
}
