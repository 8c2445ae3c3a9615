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

    public Map<String, List<ValidationResult>> getData() {
        return data;
    }

    public void setData(Map<String, List<ValidationResult>> data) {
        this.data = data;
    }
}
