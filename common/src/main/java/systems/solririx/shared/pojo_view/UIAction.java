package systems.solririx.shared.pojo_view;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** An action a list offers on its rows, shown by the named UI component. */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface UIAction {
    String component();

    boolean allowOnMultipleRows() default false;
}
