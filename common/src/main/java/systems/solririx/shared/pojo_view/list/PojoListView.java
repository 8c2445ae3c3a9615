package systems.solririx.shared.pojo_view.list;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a form class shown by a generic list: its actions, whether the id column shows and whether
 * the list can be searched. The same as systems.solririx.shared.pojo_view.PojoListView under the
 * name of the REST generation; GeneratedPojoList reads either.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PojoListView {
    String[] actions() default {};

    boolean showId() default false;

    boolean enableSearching() default false;
}
