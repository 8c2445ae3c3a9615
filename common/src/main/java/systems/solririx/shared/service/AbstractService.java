package systems.solririx.shared.service;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.exceptions.ItemForAddContainsIdException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.repository.PaginationRepository;

/**
 * A service over one entity type and its repository. Every member but getRepository has a
 * default, so implementations name their repository and override only what differs.
 */
public interface AbstractService<T extends BaseEntity> {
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

    /** One page (0-based) of the items matching the specification (all when null). */
    default Page<T> find(Specification<T> specification, Integer size, Sort sort, Integer page) {
        PageRequest request = PageRequest.of(page == null ? 0 : page, size == null ? DEFAULT_PAGE_SIZE : size,
                sort == null ? Sort.unsorted() : sort);
        return specification == null ? getRepository().findAll(request) : getRepository().findAll(specification, request);
    }
}
