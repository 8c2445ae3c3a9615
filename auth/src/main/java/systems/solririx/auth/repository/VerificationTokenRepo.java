/*
 * Repository for verification tokens, with no queries of its own.
 */
package systems.solririx.auth.repository;

import systems.solririx.auth.model.VerificationTokenModel;
import systems.solririx.shared.postgres.repository.PaginationRepository;

public interface VerificationTokenRepo extends PaginationRepository<VerificationTokenModel> {
}
