/*
 * Rejects a form value that is null or whose text is blank.
 */
package systems.solririx.shared.validation;

import systems.solririx.shared.annotations.ValidationContent;
import systems.solririx.shared.pojo_form.ValidationResult;

/** Fails on a missing value and on blank text. */
public class ValueNotEmptyValidator implements ValueValidator<Object, Object> {
    public static final String EMPTY = "global.app.value.should_not_be_empty";

    @Override
    public ValidationResult validate(Object element, Object value, ValidationContent content) {
        // Any object is judged by its toString, so 0 and false pass while "  " fails.
        if (value == null || value.toString().trim().isEmpty()) return ValidationResult.fail(EMPTY);
        return ValidationResult.PASSED;
    }
}
