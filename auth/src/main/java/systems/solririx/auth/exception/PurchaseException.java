/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package systems.solririx.auth.exception;

public class PurchaseException extends RuntimeException {
    public PurchaseException(String s) {
        super(s);
    }
}
