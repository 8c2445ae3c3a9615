package systems.solririx.shared.service;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.util.ClassUtils;

import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.annotations.DeleteStrategy;
import systems.solririx.shared.annotations.security.ISecurityUtils;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.controller.items.magic.MagicRequest;
import systems.solririx.shared.entity.BaseEntity;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.exceptions.ItemNotUserException;
import systems.solririx.shared.pages.EditablePage;
import systems.solririx.shared.repository.AbstractDataFilter;
import systems.solririx.shared.repository.PaginationRepository;
import systems.solririx.shared.utils.ApplicationContext;

/**
 * The root of the service classes: the repository is the bean named by the subclass's
 * {@link DataRetrieverDescription#repo()}. Saving runs the life cycle: a new item passes preAdd, gets
 * its owner (assignOwner), is stored and passes afterAdd; a stored one passes preEdit with the
 * stored original and gets its owner from it. Deleting follows {@link DeleteStrategy}. Searches
 * (filters, {@link MagicRequest}) are AND-ed with getAdditionalSpecification().
 *
 * @param <T>  the entity
 * @param <ID> the type of its id as callers hand it
 */
public class AbstractPaginationService<T extends BaseEntity, ID extends Serializable> extends ApplicationContext
        implements AbstractService<T> {

    public AbstractPaginationService(WebContext context) {
        super(context);
    }

    public DataRetrieverDescription getDescription() {
        DataRetrieverDescription description = AnnotationUtils.findAnnotation(
                ClassUtils.getUserClass(getClass()), DataRetrieverDescription.class);
        if (description == null) {
            throw new IllegalStateException(getClass().getName() + " has no @DataRetrieverDescription");
        }
        return description;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PaginationRepository<T> getRepository() {
        return (PaginationRepository<T>) getBean(getDescription().repo());
    }

    @SuppressWarnings("unchecked")
    public ISecurityUtils<Long> getUtils() {
        return getBean(ISecurityUtils.class);
    }

    @Override
    public Optional<T> findById(Long id) {
        return findById((Serializable) id);
    }

    /** The item of an id in any form: "5" and 5L name the same item; an id that is no number, none. */
    public Optional<T> findById(Serializable id) {
        if (id == null) return Optional.empty();
        try {
            return getRepository().findById(id instanceof Long ? (Long) id : Long.valueOf(id.toString().trim()));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    public T afterAdd(T object) {
        return object;
    }

    public T preEdit(T object, T original) {
        return object;
    }

    public T preDelete(T object) {
        return object;
    }

    @Override
    public T save(T object) {
        if (object.getId() == null) {
            T item = preAdd(object);
            assignOwner(item, null);
            return afterAdd(getRepository().save(item));
        }
        T original = getRepository().findById(object.getId()).orElse(null);
        T item = original == null ? object : preEdit(object, original);
        if (original != null) assignOwner(item, original);
        return getRepository().save(item);
    }

    /** Deletes the item after preDelete: marks it or removes it (see {@link DeleteStrategy}). */
    public void delete(Long id) {
        T item = preDelete(getRepository().findById(id).orElseThrow(() -> new ItemNotFoundException(id)));
        if (getDeleteStrategy() == DeleteStrategy.MARK) {
            PropertyAccessorFactory.forBeanPropertyAccess(item).setPropertyValue(DeleteStrategy.MARK_PROPERTY, Boolean.TRUE);
            getRepository().save(item);
        } else {
            getRepository().delete(item);
        }
    }

    public int getDeleteStrategy() {
        DeleteStrategy strategy = AnnotationUtils.findAnnotation(ClassUtils.getUserClass(getClass()), DeleteStrategy.class);
        return strategy == null ? DeleteStrategy.REMOVE : strategy.value();
    }

    /** True for an item marked deleted; removed items are never loaded. */
    public boolean isObjectDeleted(T item) {
        return getDeleteStrategy() == DeleteStrategy.MARK
                && Boolean.TRUE.equals(PropertyAccessorFactory.forBeanPropertyAccess(item).getPropertyValue(DeleteStrategy.MARK_PROPERTY));
    }

    /** Matches the items not marked deleted (every item unless the strategy marks). */
    public AbstractDataFilter<T> getNotDeletedQuery() {
        if (getDeleteStrategy() != DeleteStrategy.MARK) return getFilterImpl();
        return getFilterImpl().isNull(DeleteStrategy.MARK_PROPERTY).or(getFilterImpl().eq(DeleteStrategy.MARK_PROPERTY, false));
    }

    /** A new, empty filter over the items. */
    public AbstractDataFilter<T> getFilterImpl() {
        return new AbstractDataFilter<>();
    }

    public Optional<T> filteredFirst(AbstractDataFilter<?> filter) {
        return getRepository().filteredFirst(filter);
    }

    /** A restriction AND-ed into every search; none (null) here. */
    public AbstractDataFilter<T> getAdditionalSpecification() {
        return null;
    }

    /** The items the user created (owner userDataId); null without a user. */
    public AbstractDataFilter<T> getSelfCreatedItems(Long userId) {
        return userId == null ? null : getFilterImpl().eq("userDataId", userId);
    }

    public long count(Specification<T> specification) {
        return getRepository().count(specification);
    }

    /**
     * One page of the items matching all cases of the request and getAdditionalSpecification(),
     * ordered by the request's property (by id when unset); the page's content may be changed.
     */
    @SuppressWarnings("unchecked")
    public Page<T> search(MagicRequest request) {
        AbstractDataFilter<T> filter = getFilterImpl();
        for (AbstractDataFilter<?> c : request.getCases()) filter.and((AbstractDataFilter<T>) c);
        filter.and(getAdditionalSpecification());
        Sort sort = Sort.by(Boolean.FALSE.equals(request.getAsc()) ? Sort.Direction.DESC : Sort.Direction.ASC,
                request.getOrderBy() == null ? "id" : request.getOrderBy());
        PageRequest page = PageRequest.of(request.getPage() == null ? 0 : request.getPage(),
                request.getLimit() == null ? DEFAULT_PAGE_SIZE : request.getLimit(), sort);
        Page<T> result = getRepository().filteredData(filter, page);
        return new EditablePage<>(result.getContent(), page, result.getTotalElements());
    }

    /** Lets admins and the item's owner pass; throws ItemNotUserException for everybody else. */
    @Override
    public void checkMy(Object item) {
        Long user = getCurrentUser();
        if (getUtils().isAdmin() || user != null && Objects.equals(AbstractService.ownerOf(item), user)) return;
        throw new ItemNotUserException();
    }
}
