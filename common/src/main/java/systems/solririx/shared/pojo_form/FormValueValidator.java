package systems.solririx.shared.pojo_form;

import systems.solririx.shared.config.WebContext;

/** Validates one field value of a form. */
public interface FormValueValidator<F, V> {
    ValidationResult validate(F element, String field, V value, WebContext.LocalWebContext context);
}
