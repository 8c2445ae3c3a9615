package systems.solririx.shared.validation;

import systems.solririx.shared.annotations.ValidationContent;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.pojo_form.ValidationResult;

/**
 * Validates the value of one form field. Implementations override one of the two forms; each
 * default calls the other. Implementations need a public no-argument constructor.
 *
 * @param <F> the form
 * @param <V> the field's value
 */
public interface ValueValidator<F, V> {

    default ValidationResult validate(F element, V value, ValidationContent content) {
        return validate(content.getServiceClass(), element, content.getField(), value, content.isEdit(), content.getContext());
    }

    default ValidationResult validate(Class<?> serviceClass, F element, String field, V value, boolean edit,
                                      WebContext.LocalWebContext context) {
        return validate(element, value, new ValidationContent(serviceClass, field, edit, context));
    }
}
