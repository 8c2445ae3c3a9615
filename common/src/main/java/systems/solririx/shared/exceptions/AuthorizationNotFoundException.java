package systems.solririx.shared.exceptions;

/** Nobody is logged in, or no token came with the request: a login is needed (HTTP 401). */
public class AuthorizationNotFoundException extends RuntimeException {
    public AuthorizationNotFoundException() {
        super("Authorization required");
    }

    public AuthorizationNotFoundException(String message) {
        super(message);
    }
}
