/*
 * Shared repository contract adding lookup by user data id to paginated entity queries.
 */
package systems.solririx.auth;

import java.util.List;

import org.springframework.data.repository.NoRepositoryBean;

import systems.solririx.shared.postgres.model.BaseEntity;
import systems.solririx.shared.postgres.repository.PaginationRepository;

/**
 * Spring Data creates repository beans only for sub-interfaces, not this one.
 */
@NoRepositoryBean
public interface UserFindByRepository<T extends BaseEntity> extends PaginationRepository<T> {
    /**
     * Spring Data derives this query from the method name; no match gives an empty list.
     */
    List<T> findByUserDataId(Long userDataId);

}
