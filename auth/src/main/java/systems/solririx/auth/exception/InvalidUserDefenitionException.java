/*
 * Extends Throwable directly, so catch (Exception) blocks miss it.
 */
package systems.solririx.auth.exception;

public class InvalidUserDefenitionException extends Throwable {
    public InvalidUserDefenitionException(String s) {
        super(s);
    }
}
