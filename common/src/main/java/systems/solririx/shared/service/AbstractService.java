package systems.solririx.shared.service;

import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.exceptions.ItemForAddContainsIdException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.exceptions.ItemNotUserException;
import systems.solririx.shared.repository.PaginationRepository;

/**
 * A service over one entity type and its repository. Every member but getRepository has a
 * default, so implementations name their repository and override only what differs. The owner of
 * an item is its "userDataId" property, when it has one.
 */
public interface AbstractService<T extends BaseEntity> extends ServiceHooks<T> {
    int DEFAULT_PAGE_SIZE = 20;

    PaginationRepository<T> getRepository();

    default Optional<T> findById(Long id) {
        return id == null ? Optional.empty() : getRepository().findById(id);
    }

    default T findByIdOrThrow(Long id) {
        return findById(id).orElseThrow(() -> new ItemNotFoundException(id));
    }

    /** Hook run on a new item before it is stored; returns the item to store. */
    default T preAdd(T object) throws ItemForAddContainsIdException {
        return object;
    }

    /** Stores the item; a new one (no id) passes preAdd first. */
    default T save(T object) {
        return getRepository().save(object.getId() == null ? preAdd(object) : object);
    }

    /** Stores an item from an add (edit false) or edit form; here as save(object) does. */
    default T save(T object, boolean edit) {
        return save(object);
    }

    /** True when the item with this id belongs to the user (its owner is userId). */
    default boolean getByIdAndUserDataId(Long id, Long userId) {
        return userId != null && findById(id).map(item -> Objects.equals(ownerOf(item), userId)).orElse(false);
    }

    /** Throws ItemNotUserException unless the current user may change the item; here: never. */
    default void checkMy(Object item) {
        throw new ItemNotUserException();
    }

    /** The owner (userDataId) of an item, null when it has none. */
    static Object ownerOf(Object item) {
        BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(item);
        return bean.isReadableProperty("userDataId") ? bean.getPropertyValue("userDataId") : null;
    }

    /** One page (0-based) of the items matching the specification (all when null). */
    default Page<T> find(Specification<T> specification, Integer size, Sort sort, Integer page) {
        PageRequest request = PageRequest.of(page == null ? 0 : page, size == null ? DEFAULT_PAGE_SIZE : size,
                sort == null ? Sort.unsorted() : sort);
        return specification == null ? getRepository().findAll(request) : getRepository().findAll(specification, request);
    }
}
