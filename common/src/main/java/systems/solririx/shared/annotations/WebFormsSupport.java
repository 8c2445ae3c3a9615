package systems.solririx.shared.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import systems.solririx.shared.service.AbstractService;

/**
 * Binds a controller or page to the service bean that serves it. The flags switch the generic
 * pages (list, add, edit/{id}, delete/{id}) on; each is off unless set.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebFormsSupport {
    @SuppressWarnings("rawtypes")
    Class<? extends AbstractService> value();

    boolean enableList() default false;

    boolean enableAdd() default false;

    boolean enableEdit() default false;

    boolean enableDelete() default false;
}
