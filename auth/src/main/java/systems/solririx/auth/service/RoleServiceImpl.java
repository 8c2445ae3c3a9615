/*
 * Manages roles per scope and their assignment to logins, and leaves the link records to
 * RoleToUserService. applyRolesToUser gives a login every role of a scope that is flagged
 * addToEveryUser. The assign and de-assign methods find the role by id and the login by id or
 * login string, then pass both to RoleToUserService, which throws when the link already exists or
 * is missing. getMyRoles reads the links from the current user's side and usersByRole from the
 * role's side.
 */
package systems.solririx.auth.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.client.utils.SecurityUtils;
import systems.solririx.auth.form.RoleForm;
import systems.solririx.auth.repository.RolesToUserRepo;
import systems.solririx.auth.repository.UserRoleRepo;
import systems.solririx.auth.role_validator.entity.RolesToUser;
import systems.solririx.auth.role_validator.entity.UserRole;
import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.model.ScopeModel;
import systems.solririx.shared.repository.DefaultSearchSpecification;
import systems.solririx.shared.repository.QueryCase;
import systems.solririx.shared.service.PaginationService;

@Service
@DataRetrieverDescription(
        model = UserRole.class,
        form = RoleForm.class,
        repo = UserRoleRepo.class
)
public class RoleServiceImpl extends PaginationService<UserRole> implements UserAssignableService<UserRole> {
    private final static Logger log = LoggerFactory.getLogger(RoleServiceImpl.class);
    private final RoleToUserService roleToUserService;

    public RoleServiceImpl(WebContext context, RoleToUserService roleToUserService) {
        super(context);
        this.roleToUserService = roleToUserService;
    }

    public boolean existsByName(String name) {
        // The match is on the role name alone, with no scope condition.
        return getRepository().existsByRole(name);
    }

    public UserRole findFirstByName(String value, Long id) {
        // Null when no role has both this name and this id.
        return getRepository().findFirstByRoleAndId(value, id).orElse(null);
    }

    public void applyRolesToUser(LoginPassword loginPassword, ScopeModel scopeModel) {
        // Two conditions combined: addToEveryUser is true and the role belongs to the given scope,
        // so roles of other scopes are not applied.
        DefaultSearchSpecification<UserRole> specification =
                QueryCase.equalsOf("addToEveryUser", Boolean.TRUE)
                        .specification()
                        .addCase(QueryCase.equalsOf("scope", scopeModel));
        List<UserRole> rolesAutoApply = getRepository().findAll(specification);
        for (UserRole role : rolesAutoApply) {
            // applyRole throws RoleAlreadyAssignedException when the login already has the role,
            // and that ends the loop at this role.
            roleToUserService.applyRole(role, loginPassword);
        }
    }

    @Override
    public UserRoleRepo getRepository() {
        return (UserRoleRepo) super.getRepository();
    }

    public List<UserRole> getMyRoles(ScopeModel scope) {
        getCurrentUser();
        SecurityUtils utils = (SecurityUtils) getUtils();
        // The current login is found through the login of the user data held by SecurityUtils;
        // login stays null when no LoginPassword matches.
        LoginPassword login = getBean(LoginPasswordService.class)
                .findUserByLogin(utils.get().getUserData().getLogin()).orElse(null);
        DefaultSearchSpecification<RolesToUser> specification = QueryCase.equalsOf("scope", scope)
                .complex("role")
                .specification().addCase(QueryCase.equalsOf("password", login));
        // Links are filtered by the scope and by the current login, and the role of each one is
        // collected in query order.
        List<RolesToUser> rolesToUsers = getBean(RoleToUserService.class).getRepository().findAll(specification);
        ArrayList<UserRole> res = new ArrayList<>();
        rolesToUsers.forEach(x -> res.add(x.getRole()));
        return res;
    }

    public boolean deAssignRole(Long userRoleId, Long loginPasswordId) {
        // Each missing lookup throws ItemNotFoundException naming the id; removeRole then throws
        // RoleAlreadyUnAssignedException when no link exists. The login comes from
        // LoginPasswordService.findById, which returns a copy with a masked password.
        return getBean(RoleToUserService.class).removeRole(
                getRepository().findById(userRoleId).orElseThrow(() -> new ItemNotFoundException("Role not found -> " + userRoleId)),
                getBean(LoginPasswordService.class).findById(loginPasswordId).orElseThrow(() -> new ItemNotFoundException("Login Password not found: " + loginPasswordId))
        );
    }

    public boolean deAssignRole(Long userRoleId, String login) {
        // Works like the id variant, but the login is found by its exact login string.
        return getBean(RoleToUserService.class).removeRole(
                getRepository().findById(userRoleId).orElseThrow(() -> new ItemNotFoundException("Role not found -> " + userRoleId)),
                getBean(LoginPasswordService.class).findUserByLogin(login).orElseThrow(() -> new ItemNotFoundException("Login Password not found: " + login))
        );
    }

    public List<UserData> usersByRole(Long roleId) {
        // The role must exist, or ItemNotFoundException carries the role id; every link to that
        // role is loaded.
        List<RolesToUser> rolesToUser = getBean(RolesToUserRepo.class).findAll(QueryCase.equalsOf("role", getBean(UserRoleRepo.class).findById(roleId).orElseThrow(() -> new ItemNotFoundException(roleId))).specification());
        ProfilePageService userDataService = getBean(ProfilePageService.class);
        // Each link's login is mapped to a profile, and links whose login has no profile are
        // dropped by the null filter, so the list can be shorter than the number of links.
        return rolesToUser.stream().map(x -> userDataService.findByLogin(x.getPassword().getLogin()).orElse(null)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public Boolean assignRole(Long userRoleId, String login) {
        // The login is resolved before the role, so a missing login is reported first.
        LoginPassword lp = getBean(LoginPasswordService.class)
                .findUserByLogin(login)
                .orElseThrow(() -> new ItemNotFoundException("Login Password not found: " + login));
        UserRole role = getRepository().findById(userRoleId).orElseThrow(() -> new ItemNotFoundException(login));
        // Throws RoleAlreadyAssignedException when the login already holds the role; otherwise the
        // method returns true.
        roleToUserService.applyRole(role, lp);
        return true;
    }

    public UserRole generateAdminRole(ScopeModel scopeModel) {
        UserRole userRole = new UserRole();
        userRole.setRole("ROLE_ADMIN");
        // The cast narrows the shared ScopeModel to the scopes model type that setScope takes; a
        // ScopeModel of any other class fails here with ClassCastException.
        userRole.setScope((systems.solririx.shared.scopes.model.ScopeModel) scopeModel);
        // With the flag off, applyRolesToUser does not hand this role to new logins automatically.
        userRole.setAddToEveryUser(false);
        return getRepository().save(userRole);
    }

    public boolean isRelationExist(String role, ScopeModel scope) {
        DefaultSearchSpecification<UserRole> specification = QueryCase.equalsOf("role", role)
                .specification().addCase(QueryCase.equalsOf("scope", scope));
        // True when at least one role with this name exists in the scope; the count runs through
        // the base class with the combined specification.
        return count(specification) > 0;
    }
}
