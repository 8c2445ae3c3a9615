package systems.solririx.shared.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import systems.solririx.shared.validation.ValueValidator;

/** Validators of a form field; every one must pass (see ValidateForm). */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Validation {
    @SuppressWarnings("rawtypes")
    Class<? extends ValueValidator>[] value();
}
