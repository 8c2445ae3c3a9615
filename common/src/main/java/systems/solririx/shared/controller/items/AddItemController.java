/*
 * Stores a new item from a REST form: it rejects an id, validates, copies the form into the model
 * class, saves, and returns the saved item as the same form class.
 */
package systems.solririx.shared.controller.items;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

import systems.solririx.shared.controller.forms.Serviceable;
import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.exceptions.ItemForAddContainsIdException;
import systems.solririx.shared.service.AbstractService;
import systems.solririx.shared.utils.bean_copier.BeanCopier;

/**
 * REST: POST {path}/add — stores a new item from its form (which must carry no id and pass the
 * form's validators, else ValidationFailedException).
 */
public interface AddItemController<POJO, FORM> extends Serviceable {

    @PostMapping("/add")
    @SuppressWarnings({"unchecked", "rawtypes"})
    default ResponseEntity<FORM> add(@RequestBody FORM form) throws ItemForAddContainsIdException {
        // An id is refused before validation runs.
        if (ItemsSupport.idOf(form) != null) throw new ItemForAddContainsIdException();
        ItemsSupport.validate(form, this);
        BeanCopier copier = getBean(BeanCopier.class);
        AbstractService service = getService();
        // The service's @DataRetrieverDescription model wins over the controller's first type
        // argument.
        BaseEntity item = (BaseEntity) copier.copy(form, ItemsSupport.modelClass(this, AddItemController.class, service));
        item = service.save(item, false);
        // Copied back from the saved item, so values set during save reach the caller.
        return ResponseEntity.ok((FORM) copier.copy(item, form.getClass()));
    }
}
