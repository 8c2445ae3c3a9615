/*
 * Checked exception thrown when the current token carries no email address.
 */
package systems.solririx.usb.auth.role_validator.exception;

public class NoEmailInTokenException extends Exception {
    public NoEmailInTokenException() {
        super("No email in the existing token");
    }
}
