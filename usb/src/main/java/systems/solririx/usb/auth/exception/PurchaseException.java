/*
 * Unchecked exception that carries only the caller's message about a purchase.
 */
package systems.solririx.usb.auth.exception;

public class PurchaseException extends RuntimeException{
    public PurchaseException(String s) {
        super(s);
    }
}
