package systems.solririx.shared.exceptions;

import systems.solririx.shared.pojo_form.ValidationContext;

/** A form failed its validation; the message is the first failed message key. */
public class ValidationFailedException extends RuntimeException {
    private final transient ValidationContext context;

    public ValidationFailedException(ValidationContext context) {
        super(context.firstErrorMessage());
        this.context = context;
    }

    public ValidationContext getContext() {
        return context;
    }
}
