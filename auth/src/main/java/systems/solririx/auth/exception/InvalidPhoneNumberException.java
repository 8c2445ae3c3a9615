/*
 * StandardException carrying an optional Serializable target; when the message-only constructor is
 * used, the target sent to the parent is null.
 */
package systems.solririx.auth.exception;

import java.io.Serializable;

import systems.solririx.shared.exceptions.StandardException;

public class InvalidPhoneNumberException extends StandardException {
    public InvalidPhoneNumberException(Serializable target, String errorMessage) {
        super(target, errorMessage);
    }

    public InvalidPhoneNumberException(String errorMessage) {
        super(null, errorMessage);
    }
}
