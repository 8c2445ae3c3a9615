package systems.solririx.shared.pojo_view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a form class shown by the generic list page. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PojoListView {
    String[] actions() default {};

    boolean showId() default false;

    boolean enableSearching() default false;
}
