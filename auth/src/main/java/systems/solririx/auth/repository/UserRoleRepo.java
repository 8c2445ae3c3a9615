/*
 * Reads, checks and removes user roles by user id, by role name, or by role and id.
 */
package systems.solririx.auth.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Repository;

import systems.solririx.auth.role_validator.entity.UserRole;
import systems.solririx.shared.postgres.repository.PaginationRepository;

@Repository
public interface UserRoleRepo extends PaginationRepository<UserRole> {
    /**
     * At most one role row is expected per user and role name.
     */
    Optional<UserRole> getByUserDataIdAndRole(Long userDataId, String role);

    List<UserRole> getByRole(String roleName);

    List<UserRole> getByUserDataId(Long id);

    /**
     * Removes every role held by the user.
     */
    void deleteByUserDataId(Long userId);

    void deleteByRole(String role);

    boolean existsByRole(String role);

    Optional<UserRole> findFirstByRoleAndId(String role, Long roleId);

}
