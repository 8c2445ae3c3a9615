/*
 * Extends Throwable directly; the token string itself becomes the message.
 */
package systems.solririx.auth.exception;

public class TokenExpiredException extends Throwable {
    public TokenExpiredException(String token) {
        super(token);
    }
}
