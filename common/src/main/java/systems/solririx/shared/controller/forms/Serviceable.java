package systems.solririx.shared.controller.forms;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.exceptions.OperationNotAllowedException;
import systems.solririx.shared.service.AbstractService;

/**
 * Something served by the service bean named by its {@code @WebFormsSupport}. The one declaration
 * of getService for the form pages and the REST item controllers.
 */
public interface Serviceable {

    <T> T getBean(Class<T> type);

    @SuppressWarnings("rawtypes")
    default AbstractService getService() {
        WebFormsSupport support = AnnotationUtils.findAnnotation(ClassUtils.getUserClass(getClass()), WebFormsSupport.class);
        if (support == null) {
            throw new OperationNotAllowedException("@WebFormsSupport is not set on " + getClass().getName());
        }
        return getBean(support.value());
    }
}
