package systems.solririx.shared.utils.bean_copier;

import systems.solririx.shared.entity.IDHolder;
import systems.solririx.shared.service.AbstractService;

/**
 * An id to the object it names, found by the service of additionalClass (ItemNotFoundException
 * when there is none); an object to its id.
 */
public class IdToObjectTransformer implements ObjectTransformer {

    @Override
    @SuppressWarnings("rawtypes")
    public Object transform(Object value, Class<?> targetType, DataTransformer settings, BeanCopier copier) {
        if (value == null) return null;
        if (value instanceof IDHolder && !targetType.isInstance(value)) return ((IDHolder) value).getId();
        if (value instanceof Number || value instanceof String) {
            AbstractService service = (AbstractService) copier.getBean(settings.additionalClass());
            return service.findByIdOrThrow(Long.valueOf(value.toString()));
        }
        return value;
    }
}
