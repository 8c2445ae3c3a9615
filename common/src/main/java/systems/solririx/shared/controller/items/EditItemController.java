package systems.solririx.shared.controller.items;

import org.springframework.beans.BeanUtils;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

import systems.solririx.shared.annotations.security.ISecurityUtils;
import systems.solririx.shared.controller.forms.Serviceable;
import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.service.AbstractService;
import systems.solririx.shared.utils.bean_copier.BeanCopier;

/**
 * REST: PUT {path}/edit — copies the form onto the stored item with its id and saves it; owner or
 * admin only, and the form must pass its validators (else ValidationFailedException).
 */
public interface EditItemController<POJO, FORM> extends Serviceable {

    @PutMapping("/edit")
    @SuppressWarnings({"unchecked", "rawtypes"})
    default ResponseEntity<FORM> edit(@RequestBody FORM form) throws ItemNotFoundException {
        Long id = ItemsSupport.idOf(form);
        if (id == null) throw new ItemNotFoundException("Item to edit has no id");
        AbstractService service = getService();
        BaseEntity item = service.findByIdOrThrow(id);
        getBean(ISecurityUtils.class).isMy(item);
        ItemsSupport.validate(form, this);
        BeanUtils.copyProperties(form, item);
        item = service.save(item, true);
        return ResponseEntity.ok((FORM) getBean(BeanCopier.class).copy(item, form.getClass()));
    }
}
