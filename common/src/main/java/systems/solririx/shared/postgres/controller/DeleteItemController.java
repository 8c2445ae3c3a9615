package systems.solririx.shared.postgres.controller;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;

import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.exceptions.ItemNotUserException;

/**
 * REST: DELETE {path}/delete/{id} and DELETE {path}/delete (ids in the body); for the item's owner
 * or an admin (the service's checkMy); the service's delete strategy applies.
 */
public interface DeleteItemController<T extends BaseEntity> extends ServiceController<T> {

    @DeleteMapping("/delete/{id}")
    default void delete(@PathVariable("id") Long id) throws ItemNotUserException, ItemNotFoundException {
        getService().checkMy(getService().findByIdOrThrow(id));
        getService().delete(id);
    }

    @DeleteMapping("/delete")
    default void deleteItems(@RequestBody List<Long> ids) throws ItemNotUserException, ItemNotFoundException {
        for (Long id : ids) delete(id);
    }
}
