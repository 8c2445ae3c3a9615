package systems.solririx.shared.annotations.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import systems.solririx.shared.annotations.security.selfchecker.AbstractSelfChecker;
import systems.solririx.shared.annotations.security.selfchecker.NoChecker;

/** Marks the argument that carries the id for {@link SelfOnlyRole}, with an optional checker. */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
    @SuppressWarnings("rawtypes")
    Class<? extends AbstractSelfChecker> checker() default NoChecker.class;
}
