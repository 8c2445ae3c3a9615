/*
 * Collects every failure of each @Validation field of a form into one ValidationContext and throws
 * only after all fields were checked. The implementer supplies only the local context handed to
 * each validator.
 */
package systems.solririx.shared.controller.forms;

import java.lang.reflect.Field;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

import systems.solririx.shared.annotations.Validation;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.ValidationFailedException;
import systems.solririx.shared.pojo_form.ValidationContext;
import systems.solririx.shared.validation.ValueValidator;

/**
 * Validates a form with the validators of its {@code @Validation} fields (superclass fields
 * included); throws ValidationFailedException with the failed messages by field.
 */
@FunctionalInterface
public interface ValidateForm<F> {

    WebContext.LocalWebContext getContext();

    @SuppressWarnings({"unchecked", "rawtypes"})
    default void validate(F form, boolean edit, Class<?> serviceClass) {
        ValidationContext validation = new ValidationContext();
        // Walks from the form's class up its superclasses, stopping before Object.
        for (Class<?> type = form.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Validation rules = field.getAnnotation(Validation.class);
                if (rules == null) continue;
                // Needed because fields are read directly, private ones included.
                ReflectionUtils.makeAccessible(field);
                Object value = ReflectionUtils.getField(field, form);
                for (Class<? extends ValueValidator> rule : rules.value()) {
                    // Each rule is a fresh instance made with its no-argument constructor. It gets
                    // the service class, the form, the field name and value, the edit flag and the
                    // context.
                    validation.add(field.getName(), BeanUtils.instantiateClass(rule).validate(serviceClass, form, field.getName(), value, edit, getContext()));
                }
            }
        }
        if (validation.isContainsErrors()) throw new ValidationFailedException(validation);
    }
}
