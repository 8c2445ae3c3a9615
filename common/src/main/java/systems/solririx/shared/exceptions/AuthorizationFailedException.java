package systems.solririx.shared.exceptions;

/** A login was refused: wrong login, password or code (HTTP 403). */
public class AuthorizationFailedException extends RuntimeException {
    public AuthorizationFailedException(String message) {
        super(message);
    }
}
