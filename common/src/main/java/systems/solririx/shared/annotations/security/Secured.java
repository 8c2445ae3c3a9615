package systems.solririx.shared.annotations.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose public {@link WithRole} methods the security aspect checks. Inherited, so
 * subclasses of a secured page are secured too. The roles are required on top of each method's.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Secured {
    String[] roles() default {};
}
