package systems.solririx.shared.annotations.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The role a method requires. The default, ROLE_ANY, is held by every logged-in user. When the
 * role is missing, {@link #or()} is tried instead ("" means no alternative). When the
 * ignoreOnCondition check answers true, the role check is skipped.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface WithRole {
    String value() default "ROLE_ANY";

    String or() default "";

    PermissionCheckParameter ignoreOnCondition() default @PermissionCheckParameter(NoCondition.class);
}
