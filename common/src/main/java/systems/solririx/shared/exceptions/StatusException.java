package systems.solririx.shared.exceptions;

import org.springframework.http.HttpStatus;

/** A refused request that carries its own HTTP status. */
public class StatusException extends RuntimeException {
    private final HttpStatus status;

    public StatusException(String message, HttpStatus status) {
        super(message);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
