package systems.solririx.shared.annotations.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Requests the ownership check: the item whose id is the {@link Id} argument must belong to the
 * caller (or the caller is an admin).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SelfOnlyRole {
    String userIdField() default "id";
}
