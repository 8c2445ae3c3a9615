package systems.solririx.shared.pojo_view.list;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import systems.solririx.shared.pojo_view.UIAction;

/**
 * How a form field shows in a generic list: its type ("" = from the field), whether it is visible,
 * searchable, sortable and its content shown, the remote source of its values and its row actions.
 * The fuller form of systems.solririx.shared.pojo_view.PojoViewField.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PojoListViewField {
    boolean searchable() default false;

    String type() default "";

    Remote remote() default @Remote;

    boolean visible() default true;

    boolean sortable() default true;

    boolean showContent() default true;

    UIAction[] actions() default {};
}
