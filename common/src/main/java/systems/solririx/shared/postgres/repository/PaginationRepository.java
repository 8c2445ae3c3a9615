package systems.solririx.shared.postgres.repository;

import org.springframework.data.repository.NoRepositoryBean;

/**
 * The repository base of the postgres generation: the same as
 * {@link systems.solririx.shared.repository.PaginationRepository} (Long ids, specifications,
 * filters), under the name its callers use.
 */
@NoRepositoryBean
public interface PaginationRepository<T> extends systems.solririx.shared.repository.PaginationRepository<T> {
}
