package systems.solririx.shared.utils.bean_copier;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Copies properties by name between beans, for example an entity into its form and back. A
 * property whose types differ is copied through the {@link DataTransformer} of the target's or the
 * source's field, when one of them has it.
 */
@Component
public class BeanCopier {
    private final ApplicationContext spring;

    public BeanCopier(ApplicationContext spring) {
        this.spring = spring;
    }

    /** A new instance of the target class holding the source's properties of matching type. */
    public <T> T copy(Object source, Class<T> target) {
        return copyTo(source, BeanUtils.instantiateClass(target));
    }

    /** Copies the source's properties onto the target (as copy does) and returns the target. */
    public <T> T copyTo(Object source, T target) {
        BeanUtils.copyProperties(source, target);
        transform(source, target);
        return target;
    }

    public <T> T getBean(Class<T> type) {
        return spring.getBean(type);
    }

    public static Object readValue(Object bean, Field field) {
        ReflectionUtils.makeAccessible(field);
        return ReflectionUtils.getField(field, bean);
    }

    private void transform(Object source, Object target) {
        BeanWrapper from = PropertyAccessorFactory.forBeanPropertyAccess(source);
        BeanWrapper to = PropertyAccessorFactory.forBeanPropertyAccess(target);
        for (PropertyDescriptor property : to.getPropertyDescriptors()) {
            String name = property.getName();
            if (property.getWriteMethod() == null || !from.isReadableProperty(name)) continue;
            Class<?> fromType = from.getPropertyType(name);
            if (fromType == null || ClassUtils.isAssignable(property.getPropertyType(), fromType)) continue;
            DataTransformer settings = annotation(target.getClass(), name);
            if (settings == null) settings = annotation(source.getClass(), name);
            if (settings == null) continue;
            to.setPropertyValue(name, BeanUtils.instantiateClass(settings.transFormWith()).transform(from.getPropertyValue(name), property.getPropertyType(), settings, this));
        }
    }

    private static DataTransformer annotation(Class<?> type, String property) {
        Field field = ReflectionUtils.findField(type, property);
        return field == null ? null : field.getAnnotation(DataTransformer.class);
    }
}
