/*
 * Checks for or fetches the link between a role and a login password.
 */
package systems.solririx.auth.repository;

import java.util.Optional;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.role_validator.entity.RolesToUser;
import systems.solririx.auth.role_validator.entity.UserRole;
import systems.solririx.shared.postgres.repository.PaginationRepository;

public interface RolesToUserRepo extends PaginationRepository<RolesToUser> {

    /**
     * The argument order differs between the two methods: role first here, password first below.
     */
    boolean existsByRoleAndPassword(UserRole role, LoginPassword password);

    Optional<RolesToUser> findByPasswordAndRole(LoginPassword password, UserRole role);

}
