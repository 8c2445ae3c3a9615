/*
 * Checks an optional e-mail field against one pattern and reports the INVALID message key on a
 * mismatch.
 */
package systems.solririx.auth.validators;

import java.util.regex.Pattern;

import systems.solririx.shared.annotations.ValidationContent;
import systems.solririx.shared.pojo_form.ValidationResult;
import systems.solririx.shared.validation.ValueValidator;

/** Fails on text that is no e-mail address (name@domain.tld); an empty value is left to ValueNotEmptyValidator. */
public class EmailValidator implements ValueValidator<Object, String> {
    public static final String INVALID = "global.app.email.invalid";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    @Override
    public ValidationResult validate(Object element, String value, ValidationContent content) {
        if (value == null || value.isBlank() || EMAIL.matcher(value.trim()).matches()) return ValidationResult.PASSED;
        return ValidationResult.fail(INVALID);
    }
}
