/*
 * Swaps the argument order: the email becomes the StandardException target and the text becomes
 * its message.
 */
package systems.solririx.auth.exception;

import systems.solririx.shared.exceptions.StandardException;

public class ChangePasswordException extends StandardException {
    public ChangePasswordException(String s, String email) {
        super(email, s);
    }
}
