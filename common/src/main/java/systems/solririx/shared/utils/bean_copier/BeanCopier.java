package systems.solririx.shared.utils.bean_copier;

import java.lang.reflect.Field;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/** Copies properties by name between beans, for example an entity into its form and back. */
@Component
public class BeanCopier {

    /** A new instance of the target class holding the source's properties of matching type. */
    public <T> T copy(Object source, Class<T> target) {
        T result = BeanUtils.instantiateClass(target);
        BeanUtils.copyProperties(source, result);
        return result;
    }

    public static Object readValue(Object bean, Field field) {
        ReflectionUtils.makeAccessible(field);
        return ReflectionUtils.getField(field, bean);
    }
}
