package systems.solririx.shared.pojo_view.list;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Where a field's values come from: the fetcher (a REST path), how it is searched, the field the
 * search matches and the name the search is sent under; "" when not set.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface Remote {
    String fetcher() default "";

    String searchType() default "";

    String searchField() default "";

    String searchName() default "";
}
