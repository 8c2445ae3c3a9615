package systems.solririx.auth.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Unchecked; the caller supplies the whole message text. A refused logout answers 400.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class LogoutException extends RuntimeException {
    public LogoutException(String message) {
        super(message);
    }
}
