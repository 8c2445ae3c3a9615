/*
 * Lists every entity whose userDataId equals the current user's id from ISecurityUtils, with no
 * paging or sorting, and copies each into the form class given as the implementing class's second
 * type argument.
 */
package systems.solririx.shared.controller.items;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;

import systems.solririx.shared.annotations.security.ISecurityUtils;
import systems.solririx.shared.controller.forms.Serviceable;
import systems.solririx.shared.repository.QueryCase;
import systems.solririx.shared.service.AbstractService;
import systems.solririx.shared.utils.bean_copier.BeanCopier;

/** REST: GET {path}/my — the items owned by the current user (userDataId), as forms. */
public interface ListSelfItemsController<POJO, FORM> extends Serviceable {

    @GetMapping("/my")
    @SuppressWarnings({"unchecked", "rawtypes"})
    default ResponseEntity<List<FORM>> getMy() {
        Object user = getBean(ISecurityUtils.class).getUserDataId();
        AbstractService service = getService();
        // All matching rows come back in one list, however many there are.
        List<?> items = service.getRepository().findAll(QueryCase.equalsOf("userDataId", user).specification());
        return ResponseEntity.ok(ItemsSupport.toForms(items, ItemsSupport.typeArgument(this, ListSelfItemsController.class, 1),
                getBean(BeanCopier.class)));
    }
}
