/*
 * Holds one check's outcome, where a null message means passed.
 */
package systems.solririx.shared.pojo_form;

/** Outcome of one validation: passed, or failed with a message key. */
public class ValidationResult {
    /**
     * One shared instance; calling setErrorMessage on it would make every use of PASSED count as
     * failed.
     */
    public static final ValidationResult PASSED = new ValidationResult();

    private String errorMessage;

    public static ValidationResult fail(String messageKey) {
        ValidationResult result = new ValidationResult();
        result.setErrorMessage(messageKey);
        return result;
    }

    public boolean isPassed() {
        // fail(null) therefore gives a passed result.
        return errorMessage == null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
