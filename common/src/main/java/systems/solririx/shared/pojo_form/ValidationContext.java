package systems.solririx.shared.pojo_form;

import java.util.ArrayList;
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

    /** Records the result under the field when it is a failure; null and passed results change nothing. */
    public void add(String field, ValidationResult result) {
        if (result == null || result.isPassed()) return;
        containsErrors = true;
        data.computeIfAbsent(field, k -> new ArrayList<>()).add(result);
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
