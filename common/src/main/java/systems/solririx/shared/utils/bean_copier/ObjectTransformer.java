package systems.solririx.shared.utils.bean_copier;

/** Converts one property value to the type of the property it is copied to (see DataTransformer). */
public interface ObjectTransformer {
    Object transform(Object value, Class<?> targetType, DataTransformer settings, BeanCopier copier);
}
