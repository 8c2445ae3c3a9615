package systems.solririx.shared.controller.forms;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.ui.Model;
import org.springframework.util.ClassUtils;

import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.config.WebConstants;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.pojo_form.FormField;
import systems.solririx.shared.service.AbstractService;

/**
 * What the generic list, add and edit pages share. The page class (an ApplicationContext)
 * supplies path, log, context and beans; POJO and FORM are read from its type arguments.
 * Generic views: "forms/edit" (model: item, fields, crumbs, path, message) and "forms/list"
 * (model: items (the page), rows, fields (the columns), crumbs, path, message, orderBy, asc,
 * size, canAdd, canEdit).
 */
public interface PageSupport<POJO extends BaseEntity, FORM extends DefaultForm> extends Serviceable, BreadCrumbs {

    String getPath();

    Logger getLog();

    WebContext.LocalWebContext getContext();

    /** Runs before every generic page with the item id (null for add and list); throws to refuse. */
    default void prePageCheck(Long id) {
    }

    @Override
    default Map<String, String> createBreadCrumbs(int type, Long id) {
        return new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    default AbstractService<POJO> pageService() {
        return getService();
    }

    @SuppressWarnings("unchecked")
    default Class<POJO> getPojoClass() {
        return (Class<POJO>) typeArgument(0);
    }

    @SuppressWarnings("unchecked")
    default Class<FORM> getFormClass() {
        return (Class<FORM>) typeArgument(1);
    }

    private Class<?> typeArgument(int index) {
        return ResolvableType.forClass(ClassUtils.getUserClass(getClass())).as(PageSupport.class).resolveGeneric(index);
    }

    /**
     * Fills crumbs, path, fields (with the options of select fields) and the request's "message"
     * (a message key or text, e.g. a refused validation) and names the generic form view.
     */
    default String formView(int type, Long id, Model model) {
        model.addAttribute("crumbs", createBreadCrumbs(type, id));
        model.addAttribute("path", getPath());
        model.addAttribute("fields", FormField.of(getFormClass(), model, getContext()));
        var request = getContext().getRequest();
        if (!model.containsAttribute("message") && request != null && request.getParameter("message") != null) {
            model.addAttribute("message", request.getParameter("message"));
        }
        return WebConstants.asPage("/forms", "/edit");
    }

    /** Whether the page's @WebFormsSupport enables the given generic page. */
    default boolean isEnabled(int type) {
        WebFormsSupport support = AnnotationUtils.findAnnotation(ClassUtils.getUserClass(getClass()), WebFormsSupport.class);
        return support != null && (type == ADD ? support.enableAdd() : type == EDIT ? support.enableEdit()
                : type == LIST && support.enableList());
    }
}
