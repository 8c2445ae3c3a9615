package systems.solririx.shared.controller.items;

import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.data.domain.Page;
import org.springframework.util.ClassUtils;

import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.controller.items.magic.MagicRequest;
import systems.solririx.shared.exceptions.ValidationFailedException;
import systems.solririx.shared.pojo_form.FormField;
import systems.solririx.shared.pojo_form.ValidationContext;
import systems.solririx.shared.service.AbstractPaginationService;
import systems.solririx.shared.service.AbstractService;
import systems.solririx.shared.utils.ApplicationContext;
import systems.solririx.shared.utils.bean_copier.BeanCopier;

/** Helpers of the REST item controllers (both generations): their POJO/FORM classes and conversions. */
public final class ItemsSupport {
    private ItemsSupport() {
    }

    /** Type argument index of the given controller interface, as bound by the controller class. */
    public static Class<?> typeArgument(Object controller, Class<?> controllerInterface, int index) {
        return ResolvableType.forClass(ClassUtils.getUserClass(controller.getClass())).as(controllerInterface).resolveGeneric(index);
    }

    /**
     * The class of a new item: the model of the service's @DataRetrieverDescription (the class its
     * repository stores), else the controller's first type argument.
     */
    public static Class<?> modelClass(Object controller, Class<?> controllerInterface, Object service) {
        DataRetrieverDescription description = AnnotationUtils.findAnnotation(ClassUtils.getUserClass(service.getClass()),
                DataRetrieverDescription.class);
        return description != null ? description.model() : typeArgument(controller, controllerInterface, 0);
    }

    /** Runs the form's validators with the controller's local context; throws when one fails. */
    public static void validate(Object form, Object controller) {
        if (!(controller instanceof ApplicationContext)) return;
        ValidationContext validation = FormField.validate(form, ((ApplicationContext) controller).getContext());
        if (validation.isContainsErrors()) throw new ValidationFailedException(validation);
    }

    public static Long idOf(Object item) {
        return (Long) PropertyAccessorFactory.forBeanPropertyAccess(item).getPropertyValue("id");
    }

    @SuppressWarnings("unchecked")
    public static <F> List<F> toForms(List<?> items, Class<?> formClass, BeanCopier copier) {
        return items.stream().map(item -> (F) copier.copy(item, formClass)).collect(Collectors.toList());
    }

    /** The readable properties of a bean, by name. */
    public static Map<String, Object> toMap(Object bean) {
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
        Map<String, Object> map = new LinkedHashMap<>();
        for (PropertyDescriptor property : wrapper.getPropertyDescriptors()) {
            if (property.getReadMethod() != null && !"class".equals(property.getName())) {
                map.put(property.getName(), wrapper.getPropertyValue(property.getName()));
            }
        }
        return map;
    }

    /** A search through the service's MagicRequest search, each row the item's form as a map. */
    public static Page<Map<String, Object>> search(AbstractService<?> service, MagicRequest request, Class<?> formClass, BeanCopier copier) {
        return ((AbstractPaginationService<?, ?>) service).search(request).map(item -> toMap(copier.copy(item, formClass)));
    }
}
