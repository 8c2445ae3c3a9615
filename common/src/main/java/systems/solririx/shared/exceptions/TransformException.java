package systems.solririx.shared.exceptions;

/** A value could not be converted, e.g. a date in the wrong format; the message is a key (HTTP 400). */
public class TransformException extends RuntimeException {
    public TransformException(String message) {
        super(message);
    }
}
