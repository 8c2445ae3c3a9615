/*
 * Holds the PermissionCheck class. @Target({}) lets it appear only as a member value inside
 * another annotation, such as WithRole.
 */
package systems.solririx.shared.annotations.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the {@link PermissionCheck} of {@link WithRole#ignoreOnCondition()}. */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionCheckParameter {
    Class<? extends PermissionCheck> value();
}
