package systems.solririx.shared.pojo_form;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Whether a form element is a check element and whether it starts checked. */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface Checkable {
    boolean isCheckElement() default false;

    boolean checked() default false;
}
