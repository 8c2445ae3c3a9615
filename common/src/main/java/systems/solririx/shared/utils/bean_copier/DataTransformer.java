package systems.solririx.shared.utils.bean_copier;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Converts a property while BeanCopier copies it to a property of another type (an entity's Date to
 * a form's text, a form's id to the entity it names). The transformer gets the params and the
 * additional class (e.g. the service that finds the object of an id).
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataTransformer {
    Class<? extends ObjectTransformer> transFormWith();

    String[] params() default {};

    Class<?> additionalClass() default void.class;
}
