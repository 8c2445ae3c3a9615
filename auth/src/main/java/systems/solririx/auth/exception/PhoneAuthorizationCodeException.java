/*
 * StandardException with two constructors; the message-only form hands StandardException a null
 * target, the other passes the given target through.
 */
package systems.solririx.auth.exception;

import java.io.Serializable;

import systems.solririx.shared.exceptions.StandardException;

public class PhoneAuthorizationCodeException extends StandardException {
    public PhoneAuthorizationCodeException(Serializable target, String errorMessage) {
        super(target, errorMessage);
    }

    public PhoneAuthorizationCodeException(String errorMessage) {
        super(null, errorMessage);
    }
}
