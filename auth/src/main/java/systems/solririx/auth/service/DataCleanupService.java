package systems.solririx.auth.service;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.entity.UserInScopeModel;
import systems.solririx.auth.repository.RolesToUserRepo;
import systems.solririx.auth.repository.UserInScopeRepo;
import systems.solririx.auth.repository.UserRoleRepo;
import systems.solririx.auth.role_validator.entity.RolesToUser;
import systems.solririx.auth.role_validator.entity.UserRole;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.model.ScopeModel;
import systems.solririx.shared.repository.DefaultSearchSpecification;
import systems.solririx.shared.repository.QueryCase;
import systems.solririx.shared.service.ScopeService;
import systems.solririx.shared.utils.ApplicationContext;

/**
 * service to execute utils functions, for example data cleanup of a scope
 */
@Service
public class DataCleanupService extends ApplicationContext {

    public DataCleanupService(WebContext context) {
        super(context);
    }

    /**
     * cleanup redundant data, for old users and for actual. to remove redundant or old data
     *
     * @param scopeName
     * @return true if completed, exception otherwise
     */
    public Boolean cleanupData(String scopeName) {
        // Full access is requested for the lookup. Role links are removed before the memberships
        // themselves.
        ScopeModel scope = getBean(ScopeService.class).findByName(scopeName, getCurrentUser(), true);
        cleanupRolesToUser(scope);
        cleanupUsersInScope(scope);
        return true;
    }

    /**
     * removes connections of users to the roles of the given scope
     *
     * @param scope
     */
    private void cleanupRolesToUser(ScopeModel scope) {
        RolesToUserRepo rolesToUserRepo = getBean(RolesToUserRepo.class);
        // Collects every role of the scope, then deletes the user links of each role one role at a
        // time.
        List<UserRole> usersRoles = getBean(UserRoleRepo.class).findAll(QueryCase.equalsOf("scope", scope).specification());
        Optional<LoginPassword> admin = getBean(LoginPasswordService.class).findUserByLogin("admin");
        for (UserRole userRole : usersRoles) {
            DefaultSearchSpecification<RolesToUser> roleSpec = QueryCase.equalsOf("role", userRole).specification();
            if (admin.isPresent()) {
                roleSpec.addCase(QueryCase.notEqualsOf("password", admin.get()));
            }
            List<RolesToUser> rolesToUsers = rolesToUserRepo.findAll(roleSpec);
            rolesToUserRepo.deleteAll(rolesToUsers);
        }
    }

    /**
     * removes all users of the scope except the admin
     *
     * @param scope
     */
    private void cleanupUsersInScope(ScopeModel scope) {
        DefaultSearchSpecification<UserInScopeModel> specification = QueryCase.equalsOf("scope", scope).specification();
        // The admin account is found by the email value "admin". If it does not exist, every
        // membership of the scope is deleted.
        Optional<UserData> admin = getBean(ProfilePageService.class).findByEmail("admin");
        if (admin.isPresent()) {
            specification.addCase(QueryCase.notEqualsOf("user", admin.get()));
        }
        List<UserInScopeModel> usersInScope = getBean(UserInScopeRepo.class).findAll(specification);
        getBean(UserInScopeRepo.class).deleteAll(usersInScope);
    }
}
