package systems.solririx.shared.controller.forms;

import org.springframework.beans.BeanUtils;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;

import systems.solririx.shared.annotations.security.ISecurityUtils;
import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.exceptions.AuthorizationNotFoundException;
import systems.solririx.shared.exceptions.OperationNotAllowedException;
import systems.solririx.shared.pojo_form.FormField;
import systems.solririx.shared.pojo_form.ValidationContext;
import systems.solririx.shared.service.AbstractService;

/**
 * The save handler of the generic add and edit forms: POST {path}/save. A form without id adds,
 * one with id edits; each only where the page's @WebFormsSupport enables the add or edit page.
 * It runs prePageCheck(id); an edit needs a login, even on a page whose save is open to anonymous
 * sign-up, and refuses an item of another user (ISecurityUtils.isMy). Roles
 * are the page's to check (the security aspect advises only methods declared in @Secured
 * classes, not this default). Where it goes next is decided by onSaveListener().
 */
public interface AddFormController<POJO extends BaseEntity, FORM extends DefaultForm> extends PageSupport<POJO, FORM> {

    OnSaveListener<POJO, FORM> onSaveListener();

    /**
     * The item the form is saved into: the stored one on edit, a new one on add. Fields not
     * available on the form, and on edit password fields left empty, keep the stored value.
     */
    default POJO formToPojo(FORM form, POJO original) {
        POJO target = original == null ? BeanUtils.instantiateClass(getPojoClass()) : original;
        BeanUtils.copyProperties(form, target, FormField.notCopied(form, original != null));
        return target;
    }

    @PostMapping("/save")
    default String addJob(@ModelAttribute("item") FORM form) {
        boolean edit = form.getId() != null;
        if (!isEnabled(edit ? EDIT : ADD)) {
            throw new OperationNotAllowedException();
        }
        if (edit && getContext().getCurrentUser() == null) throw new AuthorizationNotFoundException();
        prePageCheck(form.getId());
        OnSaveListener<POJO, FORM> listener = onSaveListener();
        AbstractService<POJO> service = pageService();
        POJO object = edit ? service.findByIdOrThrow(form.getId()) : null;
        if (edit) getBean(ISecurityUtils.class).isMy(object);
        try {
            object = formToPojo(form, object);
            ValidationContext validation = FormField.validate(form, getContext());
            if (validation.isContainsErrors()) {
                return listener.getValidationErrorPath(edit, object, form, validation);
            }
            object = service.save(object, edit);
            if (!edit) listener.extraAfterAdd(object, form);
            return listener.getOkPath(object, form);
        } catch (RuntimeException e) {
            return listener.getFailPath(e, object, form);
        }
    }
}
