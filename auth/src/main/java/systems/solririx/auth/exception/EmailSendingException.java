/*
 * StandardException taking a target and a message, or just a message, in which case the target is
 * null.
 */
package systems.solririx.auth.exception;

import java.io.Serializable;

import systems.solririx.shared.exceptions.StandardException;

public class EmailSendingException extends StandardException {
    public EmailSendingException(Serializable target, String errorMessage) {
        super(target, errorMessage);
    }

    public EmailSendingException(String errorMessage) {
        super(null, errorMessage);
    }
}
