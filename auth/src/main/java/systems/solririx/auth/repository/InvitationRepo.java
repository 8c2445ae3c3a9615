/*
 * Repository for invitation records, adding no queries to PaginationRepository.
 */
package systems.solririx.auth.repository;

import systems.solririx.auth.model.InvitationModel;
import systems.solririx.shared.postgres.repository.PaginationRepository;

public interface InvitationRepo extends PaginationRepository<InvitationModel> {

}
