/*
 * Keeps the link records (RolesToUser) that give a LoginPassword a UserRole, and refuses a second
 * link for the same role and login. applyRole and removeRole are the direct paths that
 * RoleServiceImpl and LoginPasswordService call; preAdd and preDelete guard the add and delete
 * paths inherited from the base class with the same exceptions. findByOwner and findByRoleAndUser
 * read the links back, by login and scope or by role and login.
 */
package systems.solririx.auth.service;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.exception.RoleAlreadyAssignedException;
import systems.solririx.auth.exception.RoleAlreadyUnAssignedException;
import systems.solririx.auth.form.RoleToUserForm;
import systems.solririx.auth.repository.RolesToUserRepo;
import systems.solririx.auth.role_validator.entity.RolesToUser;
import systems.solririx.auth.role_validator.entity.UserRole;
import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.ItemForAddContainsIdException;
import systems.solririx.shared.model.ScopeModel;
import systems.solririx.shared.repository.DefaultSearchSpecification;
import systems.solririx.shared.repository.QueryCase;
import systems.solririx.shared.service.PaginationService;

@Service
@DataRetrieverDescription(
        model = RolesToUser.class,
        form = RoleToUserForm.class,
        repo = RolesToUserRepo.class
)
public class RoleToUserService extends PaginationService<RolesToUser> {

    public RoleToUserService(WebContext context) {
        super(context);
    }

    @Override
    public RolesToUserRepo getRepository() {
        return (RolesToUserRepo) super.getRepository();
    }

    public List<UserRole> findByOwner(LoginPassword owner, ScopeModel scope) {
        DefaultSearchSpecification<RolesToUser> specification = QueryCase.equalsOf("scope", scope)
                .complex("role")
                .specification().addCase(QueryCase.equalsOf("password", owner));
        // Each matching link yields its role; a login with no links in the scope gives an empty
        // list.
        return getRepository().findAll(specification).stream().map(RolesToUser::getRole).collect(Collectors.toList());
    }

    public RolesToUser applyRole(UserRole role, LoginPassword loginPassword) {
        RolesToUser rolesToUser = new RolesToUser();
        rolesToUser.setRole(role);
        rolesToUser.setPassword(loginPassword);
        rolesToUser.setUserDataId(1L);
        // The duplicate check counts links with this login and role; a match throws before
        // anything is saved.
        if (existForUser(role, loginPassword)) {
            throw new RoleAlreadyAssignedException(role);
        }
        return getRepository().save(rolesToUser);
    }

    private boolean existForUser(UserRole role, LoginPassword loginPassword) {
        DefaultSearchSpecification<RolesToUser> specification = QueryCase.equalsOf("password", loginPassword)
                .specification().addCase(QueryCase.equalsOf("role", role));
        return count(specification) > 0;
    }

    @Override
    public RolesToUser preAdd(RolesToUser object) throws ItemForAddContainsIdException {
        // Guards the inherited add path; this check uses existsByRoleAndPassword, while applyRole
        // uses a count.
        if (this.getRepository().existsByRoleAndPassword(object.getRole(), object.getPassword())) {
            throw new RoleAlreadyAssignedException(object.getRole());
        }
        return super.preAdd(object);
    }

    @Override
    public RolesToUser preDelete(RolesToUser object) {
        // Deleting a link the repository does not find for this role and login throws
        // RoleAlreadyUnAssignedException rather than deleting nothing.
        if (!this.getRepository().existsByRoleAndPassword(object.getRole(), object.getPassword())) {
            throw new RoleAlreadyUnAssignedException(object.getRole());
        }
        return super.preDelete(object);
    }

    public boolean removeRole(UserRole role, LoginPassword loginPassword) {
        RolesToUser rolesToUser = new RolesToUser();
        rolesToUser.setRole(role);
        rolesToUser.setPassword(loginPassword);
        rolesToUser.setUserDataId(1L);
        // A missing link throws here, so the get() below has a record to read.
        if (!this.getRepository().existsByRoleAndPassword(role, loginPassword)) {
            throw new RoleAlreadyUnAssignedException(role);
        }
        // Deletes through the repository directly, so this service's preDelete is not run on this
        // path.
        this.getRepository().delete(findByRoleAndUser(role, loginPassword).get());
        return true;
    }

    public Optional<RolesToUser> findByRoleAndUser(UserRole role, LoginPassword password) {
        // Empty Optional when the login does not hold the role.
        return getRepository().findByPasswordAndRole(password, role);
    }
}
