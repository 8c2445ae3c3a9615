/*
 * Edits an existing item. The form's id selects the stored entity, the form passes both
 * validations in edit mode, and then its values are copied onto that entity before the service
 * saves it.
 */
package systems.solririx.shared.postgres.controller;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

import systems.solririx.shared.controller.forms.ValidateForm;
import systems.solririx.shared.controller.items.ItemsSupport;
import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.exceptions.ItemDoesNotContainsIdValueException;
import systems.solririx.shared.exceptions.ItemForAddContainsIdException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.exceptions.UnmodifiedItemSaveAttemptException;
import systems.solririx.shared.utils.bean_copier.BeanCopier;

/**
 * REST: PUT {path}/edit — validates the form (@PojoFormElement, @Validation), copies it onto the stored item with its id and saves
 * it through the service (preEdit, owner); answers the stored item as a form.
 */
public interface EditItemController<T extends BaseEntity, F> extends ItemsController<T, F> {

    @PutMapping("/edit")
    @SuppressWarnings("unchecked")
    default ResponseEntity<F> edit(@RequestBody F form) throws ItemForAddContainsIdException, ItemDoesNotContainsIdValueException,
            UnmodifiedItemSaveAttemptException, ItemNotFoundException {
        Long id = ItemsSupport.idOf(form);
        // A form without an id is rejected before any validation or database read. The add
        // endpoint does the reverse and refuses a form that has an id.
        if (id == null) throw new ItemDoesNotContainsIdValueException();
        ItemsSupport.validate(form, this);
        ((ValidateForm<F>) this::getContext).validate(form, true, getService().getClass());
        // An unknown id throws ItemNotFoundException carrying that id, so edit never creates a new
        // item.
        T item = getService().getRepository().findById(id).orElseThrow(() -> new ItemNotFoundException(id));
        // The form is copied onto the loaded entity rather than a new instance, so the save
        // updates that stored row.
        getBean(BeanCopier.class).copyTo(form, item);
        // The response is built from save's result, so values the service sets while saving are
        // returned.
        return ResponseEntity.ok(toForm(getService().save(item)));
    }
}
