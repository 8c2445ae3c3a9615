/*
 * Role service over UserRole: it checks role names for RoleExistsValidator, gives a login every
 * autoApply role, and lists the roles linked to the current login. The links themselves are
 * created and read through RoleToUserService.
 */
package systems.solririx.usb.auth.service;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.repository.QueryCase;
import systems.solririx.shared.service.PaginationService;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.utils.SecurityUtils;
import systems.solririx.usb.auth.controller.RoleToUserService;
import systems.solririx.usb.auth.pages.model.RoleForm;
import systems.solririx.usb.auth.repository.UserRoleRepo;
import systems.solririx.usb.auth.role_validator.entity.RolesToUser;
import systems.solririx.usb.auth.role_validator.entity.UserRole;

@Service
@DataRetrieverDescription(
        model = UserRole.class,
        form  = RoleForm.class,
        repo  = UserRoleRepo.class
)
public class RoleServiceImpl extends PaginationService<UserRole> implements UserAssignableService<UserRole>, AddEditAssignableFormService<UserRole> {

    private static final Logger log = LoggerFactory.getLogger(RoleServiceImpl.class);
    private final RoleToUserService roleToUserService;

    public RoleServiceImpl(WebContext context, RoleToUserService roleToUserService) {
        super(context);
        this.roleToUserService = roleToUserService;
    }

    /**
     * Backs RoleExistsValidator, which then compares ids so that a role can keep its own name.
     */
    public boolean existsByName(String value){
        return getRepository().existsByRole(value);
    }

    public void applyRolesToUser(LoginPassword lp) {
        // Only autoApply is queried; autoApplyOnVirtualUser is not consulted here. Calling this
        // twice for one login calls applyRole twice for each role.
        List<UserRole> rolesAutoApply = getRepository().findAll(QueryCase.equalsOf("autoApply", Boolean.TRUE).specification());
        for(UserRole role: rolesAutoApply){
            roleToUserService.applyRole(role, lp);
        }
    }

    @Override
    public UserRoleRepo getRepository() {
        return (UserRoleRepo) super.getRepository();
    }

    /**
     * Resolves the current login from the SecurityUtils token's userData, then collects the role
     * of each RolesToUser link for that LoginPassword; if no login is found, null is passed to
     * findByPassword. getUtils must return a SecurityUtils for the cast to hold.
     */
    public List<UserRole> getMyRoles() {
        getCurrentUser();
        SecurityUtils utils = (SecurityUtils) getUtils();
        LoginPassword login = getBean(LoginPasswordService.class).findUserByLogin(utils.get().getUserData().getLogin()).orElse(null);
        List<RolesToUser> rolesToUsers = getBean(RoleToUserService.class).getRepository().findByPassword(login);
        ArrayList<UserRole> res = new ArrayList<>();
        rolesToUsers.forEach(x->res.add(x.getRole()));
        return res;
    }
}
