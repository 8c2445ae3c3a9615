/*
 * Unchecked; when it leaves a Spring MVC handler, @ResponseStatus turns the response into 400 Bad
 * Request.
 */
package systems.solririx.usb.auth.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
public class LogoutException extends RuntimeException {
    public LogoutException(String message) {
        super(message);
    }
}
