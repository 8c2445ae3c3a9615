/*
 * Deletes items by id for REST callers, one at a time, looking each one up and checking ownership
 * first.
 */
package systems.solririx.shared.controller.items;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;

import systems.solririx.shared.annotations.security.ISecurityUtils;
import systems.solririx.shared.controller.forms.Serviceable;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.exceptions.ItemNotUserException;
import systems.solririx.shared.service.AbstractService;

/** REST: DELETE {path}/delete/{id} and DELETE {path}/delete (ids in the body); owner or admin only. */
public interface DeleteItemController extends Serviceable {

    @DeleteMapping("/delete/{id}")
    @SuppressWarnings({"unchecked", "rawtypes"})
    default void delete(@PathVariable("id") Long id) throws ItemNotUserException, ItemNotFoundException {
        AbstractService service = getService();
        // An unknown id fails with ItemNotFoundException before the ownership check.
        Object item = service.findByIdOrThrow(id);
        getBean(ISecurityUtils.class).isMy(item);
        // Deletes through the repository directly rather than through the service.
        service.getRepository().delete(item);
    }

    @DeleteMapping("/delete")
    default void deleteItems(@RequestBody List<Long> ids) throws ItemNotUserException, ItemNotFoundException {
        // Ids are deleted in order; the first failure stops the loop, and an empty list deletes
        // nothing.
        for (Long id : ids) delete(id);
    }
}
