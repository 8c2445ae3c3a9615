package systems.solririx.shared.postgres.controller;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

import systems.solririx.shared.controller.forms.ValidateForm;
import systems.solririx.shared.controller.items.ItemsSupport;
import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.exceptions.ItemForAddContainsIdException;
import systems.solririx.shared.utils.bean_copier.BeanCopier;

/**
 * REST: POST {path}/add — validates the form (@PojoFormElement, @Validation), copies it into a new item and saves it
 * through the service (preAdd, owner, afterAdd); answers the stored item as a form.
 */
public interface AddItemController<T extends BaseEntity, F> extends ItemsController<T, F> {

    @PostMapping("/add")
    @SuppressWarnings("unchecked")
    default ResponseEntity<F> add(@RequestBody F form) throws ItemForAddContainsIdException {
        if (ItemsSupport.idOf(form) != null) throw new ItemForAddContainsIdException();
        ItemsSupport.validate(form, this);
        ((ValidateForm<F>) this::getContext).validate(form, false, getService().getClass());
        T item = (T) getBean(BeanCopier.class).copy(form, ItemsSupport.modelClass(this, AddItemController.class, getService()));
        return ResponseEntity.ok(toForm(getService().save(item)));
    }
}
