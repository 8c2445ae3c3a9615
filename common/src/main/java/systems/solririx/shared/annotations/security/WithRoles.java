/*
 * Puts several WithRole entries on one method.
 */
package systems.solririx.shared.annotations.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Several roles, all required. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface WithRoles {
    /**
     * Each entry keeps its own or() alternative and ignoreOnCondition check.
     */
    WithRole[] roles();
}
