/*
 * Lookups, existence checks and deletes over user role rows, keyed by the owning user id, by role
 * name, or by both.
 */
package systems.solririx.usb.auth.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Repository;

import systems.solririx.usb.auth.UserFindByRepository;
import systems.solririx.usb.auth.role_validator.entity.UserRole;

@Repository
public interface UserRoleRepo extends UserFindByRepository<UserRole> {
    /**
     * Returns an Optional for a single row matching the given pair of user id and role name.
     */
    Optional<UserRole> getByUserDataIdAndRole(Long userId, String role);

    List<UserRole> getByRole(String s);

    List<UserRole> getByUserDataId(Long id);

    void deleteByUserDataId(Long id);

    void deleteByRole(String role);

    boolean existsByRole(String s);
}
