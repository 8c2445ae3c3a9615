/*
 * Validates a password field for blankness and, where the form carries one, against its repeat
 * field; each failure returns one of the message keys below.
 */
package systems.solririx.shared.validation;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

import systems.solririx.shared.annotations.ValidationContent;
import systems.solririx.shared.pojo_form.ValidationResult;

/**
 * The checks every password passes: it is not blank, and when the form repeats it (a set
 * "repeatPassword"), the repetition is the same.
 */
public class PasswordValidator implements ValueValidator<Object, String> {
    public static final String EMPTY = "global.app.password.should_not_be_null";
    public static final String NOT_REPEATED = "global.app.password.repeat_differs";

    @Override
    public ValidationResult validate(Object element, String value, ValidationContent content) {
        // Blank means null, empty or whitespace only; for example, "   " fails with EMPTY.
        if (value == null || value.trim().isEmpty()) return ValidationResult.fail(EMPTY);
        // Without a form object the repeat check is skipped.
        BeanWrapper form = element == null ? null : PropertyAccessorFactory.forBeanPropertyAccess(element);
        if (form != null && form.isReadableProperty("repeatPassword")) {
            Object repeated = form.getPropertyValue("repeatPassword");
            // Both sides are trimmed, so "abc " matches "abc"; a repeat that is null passes.
            if (repeated != null && !repeated.toString().trim().equals(value.trim())) return ValidationResult.fail(NOT_REPEATED);
        }
        return ValidationResult.PASSED;
    }
}
