package systems.solririx.shared.repository;

import java.util.Optional;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

/** Repository with Long ids, paging and specifications. */
@NoRepositoryBean
public interface PaginationRepository<T> extends JpaRepository<T, Long>, JpaSpecificationExecutor<T> {

    /** The first item the specification matches. */
    default Optional<T> findFirst(Specification<T> specification) {
        return findAll(specification, PageRequest.of(0, 1)).stream().findFirst();
    }
}
