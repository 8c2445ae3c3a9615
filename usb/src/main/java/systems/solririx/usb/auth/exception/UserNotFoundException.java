/*
 * Extends Throwable directly, so it is checked; the message is always "user not found".
 */
package systems.solririx.usb.auth.exception;

public class UserNotFoundException extends Throwable{
    public UserNotFoundException() {
        super("user not found");
    }
}
