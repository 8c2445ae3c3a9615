package systems.solririx.shared.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a service deletes its items. {@link #MARK}: the row stays and its Boolean property
 * "hiddenBySystem" is set (the entity must have it); such rows count as deleted
 * (isObjectDeleted, getNotDeletedQuery). {@link #REMOVE}: the row is removed; also the strategy of
 * a service without this annotation.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface DeleteStrategy {
    int MARK = 1;
    int REMOVE = 2;

    /** The property that marks a row deleted under {@link #MARK}. */
    String MARK_PROPERTY = "hiddenBySystem";

    int value();
}
