/*
 * Unchecked exception with no message or cause; only its type signals the failure.
 */
package systems.solririx.usb.auth.exception;

public class LoginFailedException extends RuntimeException {
}
