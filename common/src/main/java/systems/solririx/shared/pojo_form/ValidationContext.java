package systems.solririx.shared.pojo_form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The validation errors of one save, by field name. */
public class ValidationContext {
    private boolean containsErrors;
    private Map<String, List<ValidationResult>> data = new HashMap<>();

    public boolean isContainsErrors() {
        return containsErrors;
    }

    public void setContainsErrors(boolean containsErrors) {
        this.containsErrors = containsErrors;
    }

    /** The message key of the first failed check, "validation.failed" when none is named. */
    public String firstErrorMessage() {
        return data.values().stream().flatMap(List::stream).filter(r -> !r.isPassed())
                .map(ValidationResult::getErrorMessage).findFirst().orElse("validation.failed");
    }

    public Map<String, List<ValidationResult>> getData() {
        return data;
    }

    public void setData(Map<String, List<ValidationResult>> data) {
        this.data = data;
    }
}
