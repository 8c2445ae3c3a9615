/*
 * Lookups over links between a LoginPassword and a UserRole: list all links of one credential,
 * test whether a given pair exists, or fetch that pair.
 */
package systems.solririx.usb.auth.repository;

import java.util.List;
import java.util.Optional;

import systems.solririx.shared.repository.PaginationRepository;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.role_validator.entity.RolesToUser;
import systems.solririx.usb.auth.role_validator.entity.UserRole;

public interface RolesToUserRepo extends PaginationRepository<RolesToUser> {
    List<RolesToUser> findByPassword(LoginPassword p);

    boolean existsByRoleAndPassword(UserRole r, LoginPassword p);

    Optional<RolesToUser> findByPasswordAndRole(LoginPassword p, UserRole r);
}
