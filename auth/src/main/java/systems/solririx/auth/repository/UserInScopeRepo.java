/*
 * Repository for user-in-scope records, with no queries of its own.
 */
package systems.solririx.auth.repository;

import systems.solririx.auth.entity.UserInScopeModel;
import systems.solririx.shared.postgres.repository.PaginationRepository;

public interface UserInScopeRepo extends PaginationRepository<UserInScopeModel> {

}
