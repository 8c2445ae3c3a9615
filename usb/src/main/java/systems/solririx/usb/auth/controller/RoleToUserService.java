/*
 * Keeps role assignments as RolesToUser rows, each linking a UserRole to a LoginPassword. It
 * reaches them through the repository named in DataRetrieverDescription and inherited from
 * PaginationService. Callers can list the roles held by a LoginPassword, look up a single
 * assignment, or add one. Adding checks the repository first, so this path stores a role-and-login
 * pair at most once.
 */
package systems.solririx.usb.auth.controller;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.springframework.stereotype.Service;

import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.service.PaginationService;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.exception.RoleAlreadyAssignedException;
import systems.solririx.usb.auth.repository.RolesToUserRepo;
import systems.solririx.usb.auth.role_validator.entity.RolesToUser;
import systems.solririx.usb.auth.role_validator.entity.UserRole;

@Service
@DataRetrieverDescription(model = RolesToUser.class, form =RolesToUser.class, repo = RolesToUserRepo.class)
public class RoleToUserService extends PaginationService<RolesToUser> {

    public RoleToUserService(WebContext wrapper) {
        super(wrapper);
    }

    /**
     * Narrows the inherited repository; the cast holds only while the annotation names
     * RolesToUserRepo.
     */
    @Override
    public RolesToUserRepo getRepository() {
        return (RolesToUserRepo) super.getRepository();
    }

    public List<UserRole> findByOwner(LoginPassword password) {
        return getRepository().findByPassword(password).stream().map(RolesToUser::getRole).collect(Collectors.toList());
    }

    @SneakyThrows
    public RolesToUser applyRole(UserRole role, LoginPassword lp) {
        RolesToUser rolesToUser = new RolesToUser();
        rolesToUser.setRole(role);
        rolesToUser.setPassword(lp);
        rolesToUser.setUserDataId(1L);

        // The check runs after the entity is built but before save, so a duplicate pair throws
        // RoleAlreadyAssignedException and nothing is written; SneakyThrows lets that exception
        // leave without a throws clause.
        if(getRepository().existsByRoleAndPassword(role, lp)){
            throw new RoleAlreadyAssignedException(role);
        }
        return getRepository().save(rolesToUser);
    }

    public Optional<RolesToUser> findByRoleAndUser(UserRole role, LoginPassword password) {
        return getRepository().findByPasswordAndRole(password, role);
    }
}
