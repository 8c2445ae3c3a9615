package systems.solririx.shared.controller.items;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.core.ResolvableType;
import org.springframework.util.ClassUtils;

import systems.solririx.shared.exceptions.ValidationFailedException;
import systems.solririx.shared.pojo_form.FormField;
import systems.solririx.shared.pojo_form.ValidationContext;
import systems.solririx.shared.utils.ApplicationContext;
import systems.solririx.shared.utils.bean_copier.BeanCopier;

/** Helpers of the REST item controllers: their POJO/FORM classes and conversions. */
final class ItemsSupport {
    private ItemsSupport() {
    }

    /** Type argument index of the given controller interface, as bound by the controller class. */
    static Class<?> typeArgument(Object controller, Class<?> controllerInterface, int index) {
        return ResolvableType.forClass(ClassUtils.getUserClass(controller.getClass())).as(controllerInterface).resolveGeneric(index);
    }

    /** Runs the form's validators with the controller's local context; throws when one fails. */
    static void validate(Object form, Object controller) {
        if (!(controller instanceof ApplicationContext)) return;
        ValidationContext validation = FormField.validate(form, ((ApplicationContext) controller).getContext());
        if (validation.isContainsErrors()) throw new ValidationFailedException(validation);
    }

    static Long idOf(Object item) {
        return (Long) PropertyAccessorFactory.forBeanPropertyAccess(item).getPropertyValue("id");
    }

    @SuppressWarnings("unchecked")
    static <F> List<F> toForms(List<?> items, Class<?> formClass, BeanCopier copier) {
        return items.stream().map(item -> (F) copier.copy(item, formClass)).collect(Collectors.toList());
    }
}
