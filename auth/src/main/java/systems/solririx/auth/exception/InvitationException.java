/*
 * StandardException with an optional target; the one-argument constructor passes a null target
 * along with the message.
 */
package systems.solririx.auth.exception;

import java.io.Serializable;

import systems.solririx.shared.exceptions.StandardException;

public class InvitationException extends StandardException {

    public InvitationException(Serializable target, String errorMessage) {
        super(target, errorMessage);
    }

    public InvitationException(String errorMessage) {
        super(null, errorMessage);
    }
}
