package systems.solririx.shared.controller.forms;

import org.springframework.beans.BeanUtils;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;

import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.pojo_form.FormField;
import systems.solririx.shared.pojo_form.ValidationContext;
import systems.solririx.shared.service.AbstractService;
import systems.solririx.shared.service.AddEditFormService;

/**
 * The save handler of the generic add and edit forms: POST {path}/save. A form without id adds,
 * one with id edits. Where it goes next is decided by onSaveListener().
 */
public interface AddFormController<POJO extends BaseEntity, FORM extends DefaultForm> extends PageSupport<POJO, FORM> {

    OnSaveListener<POJO, FORM> onSaveListener();

    /** The item the form is saved into: the stored one on edit, a new one on add. */
    default POJO formToPojo(FORM form, POJO original) {
        POJO target = original == null ? BeanUtils.instantiateClass(getPojoClass()) : original;
        BeanUtils.copyProperties(form, target);
        return target;
    }

    @PostMapping("/save")
    default String addJob(@ModelAttribute("item") FORM form) {
        boolean edit = form.getId() != null;
        prePageCheck(form.getId());
        OnSaveListener<POJO, FORM> listener = onSaveListener();
        AbstractService<POJO> service = pageService();
        POJO object = null;
        try {
            object = formToPojo(form, edit ? service.findByIdOrThrow(form.getId()) : null);
            ValidationContext validation = FormField.validate(form, getContext());
            if (validation.isContainsErrors()) {
                return listener.getValidationErrorPath(edit, object, form, validation);
            }
            object = service instanceof AddEditFormService
                    ? ((AddEditFormService<POJO>) service).save(object, edit) : service.save(object);
            if (!edit) listener.extraAfterAdd(object, form);
            return listener.getOkPath(object, form);
        } catch (RuntimeException e) {
            return listener.getFailPath(e, object, form);
        }
    }
}
