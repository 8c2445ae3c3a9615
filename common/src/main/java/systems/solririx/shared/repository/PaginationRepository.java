package systems.solririx.shared.repository;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

/** Repository with Long ids, paging, specifications and {@link AbstractDataFilter}s. */
@NoRepositoryBean
public interface PaginationRepository<T> extends JpaRepository<T, Long>, JpaSpecificationExecutor<T> {

    /** The first item the specification matches. */
    default Optional<T> findFirst(Specification<T> specification) {
        return findAll(specification, PageRequest.of(0, 1)).stream().findFirst();
    }

    /** The first item the filter matches. */
    default Optional<T> filteredFirst(AbstractDataFilter<?> filter) {
        return findFirst(specificationOf(filter));
    }

    /** The one item the filter matches; more than one is an error. */
    default Optional<T> filteredOne(AbstractDataFilter<?> filter) {
        return findOne(specificationOf(filter));
    }

    default Page<T> filteredData(AbstractDataFilter<?> filter, Pageable pageable) {
        return findAll(specificationOf(filter), pageable);
    }

    /** Every item the filter matches, as one page. */
    default Page<T> filteredData(AbstractDataFilter<?> filter) {
        return filteredData(filter, Pageable.unpaged());
    }

    default boolean exists(AbstractDataFilter<?> filter) {
        return count(specificationOf(filter)) > 0;
    }

    @SuppressWarnings("unchecked")
    static <T> Specification<T> specificationOf(AbstractDataFilter<?> filter) {
        return filter == null ? new DefaultSearchSpecification<>() : (Specification<T>) filter.toSpecification();
    }
}
