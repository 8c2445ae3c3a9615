/*
 * Prepares the generic form view, either an existing item copied into its form for editing or a
 * blank form for adding, each after prePageCheck.
 */
package systems.solririx.shared.controller.forms;

import java.lang.reflect.InvocationTargetException;

import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.utils.bean_copier.BeanCopier;

/** The generic edit page (an existing item as its form) and the empty add form. */
public interface EditFormController<POJO extends BaseEntity, FORM extends DefaultForm> extends PageSupport<POJO, FORM> {

    default String addEdit(@PathVariable("id") Long id, Model model) {
        prePageCheck(id);
        // An unknown id fails here, before any form is built.
        POJO item = pageService().findByIdOrThrow(id);
        model.addAttribute("item", getBean(BeanCopier.class).copy(item, getFormClass()));
        return formView(EDIT, id, model);
    }

    default String addJob(@RequestParam(name = "message", required = false) String message, Model model)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        prePageCheck(null);
        // FORM needs a public no-argument constructor; otherwise the reflective exceptions
        // declared above propagate.
        model.addAttribute("item", getFormClass().getConstructor().newInstance());
        // Once added here, the message keeps formView from reading it again from the request.
        if (message != null) model.addAttribute("message", message);
        return formView(ADD, null, model);
    }
}
