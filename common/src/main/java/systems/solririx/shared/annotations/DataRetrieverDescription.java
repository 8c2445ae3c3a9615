package systems.solririx.shared.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells a service base class which entity it manages, which form shows it and which repository
 * bean stores it.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataRetrieverDescription {
    Class<?> model();

    Class<?> form();

    Class<?> repo();
}
