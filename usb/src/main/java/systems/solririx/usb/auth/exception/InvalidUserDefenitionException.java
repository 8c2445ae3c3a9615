/*
 * Extends Throwable directly, so it is checked yet not caught by catch (Exception).
 */
package systems.solririx.usb.auth.exception;

public class InvalidUserDefenitionException extends Throwable {

    public InvalidUserDefenitionException(String s) {
        super(s);
    }
}
