/*
 * Checked exception for a token that carries no email; its message is fixed.
 */
package systems.solririx.auth.role_validator.exception;

public class NoEmailInTokenException extends Exception {
    public NoEmailInTokenException() {
        super("No email in the existing token");
    }
}
