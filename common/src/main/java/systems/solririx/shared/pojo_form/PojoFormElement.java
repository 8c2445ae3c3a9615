package systems.solririx.shared.pojo_form;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import systems.solririx.shared.pojo_view.list.Remote;

/**
 * How a form field is rendered on the generic add/edit page; "" picks it from the field type
 * ("select" when a dataProvider is named). A field that is not available is shown but not edited;
 * a required one is refused empty on save.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PojoFormElement {
    String type() default "";

    boolean required() default false;

    boolean available() default true;

    boolean visible() default true;

    /** Where a select field's options come from; DataProvider itself means none. */
    @SuppressWarnings("rawtypes")
    Class<? extends DataProvider> dataProvider() default DataProvider.class;

    /** For check elements: whether the element is one and starts checked. */
    Checkable checked() default @Checkable;

    /** For choosers: where the options come from. */
    Remote remote() default @Remote;

    /** Validators run on the field's value when the form is saved. */
    @SuppressWarnings("rawtypes")
    Class<? extends FormValueValidator>[] validators() default {};
}
