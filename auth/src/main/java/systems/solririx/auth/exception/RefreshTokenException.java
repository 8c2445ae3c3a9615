/*
 * StatusException pairing a message with an HTTP status that the caller chooses.
 */
package systems.solririx.auth.exception;

import org.springframework.http.HttpStatus;

import systems.solririx.shared.exceptions.StatusException;

public class RefreshTokenException extends StatusException {
    public RefreshTokenException(String s, HttpStatus code) {
        super(s, code);
    }
}
