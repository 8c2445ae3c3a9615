/*
 * Unchecked exception with no message; only its type tells the cause.
 */
package systems.solririx.usb.auth.exception;

public class SubscriptionNotExistsException extends RuntimeException{

    public SubscriptionNotExistsException() {
    }
}
