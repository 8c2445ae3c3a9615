/*
 * Repository for phone authorization codes, marked @Repository and adding nothing to
 * PaginationRepository.
 */
package systems.solririx.auth.repository;

import org.springframework.stereotype.Repository;

import systems.solririx.auth.model.PhoneAuthorizationCodes;
import systems.solririx.shared.postgres.repository.PaginationRepository;

@Repository
public interface PhoneAuthorizationCodeRepo extends PaginationRepository<PhoneAuthorizationCodes> {
}
