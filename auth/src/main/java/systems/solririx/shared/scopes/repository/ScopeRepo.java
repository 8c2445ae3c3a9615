/*
 * Repository of the scope entity; the tests save scopes and read them back by id through it.
 */
package systems.solririx.shared.scopes.repository;

import org.springframework.stereotype.Repository;

import systems.solririx.shared.postgres.repository.PaginationRepository;
import systems.solririx.shared.scopes.model.ScopeModel;

@Repository
public interface ScopeRepo extends PaginationRepository<ScopeModel> {
}
