package systems.solririx.shared.pojo_view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Whether a field is shown in lists and searchable there. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PojoViewField {
    boolean visible() default true;

    boolean searchable() default true;

    /** Turns the stored value into the text the list shows; DefaultDataConverter itself means none. */
    @SuppressWarnings("rawtypes")
    Class<? extends DefaultDataConverter> converter() default DefaultDataConverter.class;
}
