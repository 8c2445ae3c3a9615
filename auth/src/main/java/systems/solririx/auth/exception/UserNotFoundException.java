/*
 * Extends Throwable directly and always carries a fixed message.
 */
package systems.solririx.auth.exception;

public class UserNotFoundException extends Throwable {
    public UserNotFoundException() {
        super("user not found");
    }
}
