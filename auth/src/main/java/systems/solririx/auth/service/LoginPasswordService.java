/*
 * Manages login/password credentials. Passwords are hashed on add, a login's role assignments are
 * removed on delete, and passwords are masked in findById and search, which only admins may call.
 * login checks a stored hash and, when two-factor is on, a TOTP code; findOrThrow either does that
 * or maps a virtual login to its owner's real login. Registration helpers create UserData with
 * login equal to email, which AuthScopeService relies on when it finds a creator's login by email.
 * Role lookups and assignments go through RoleServiceImpl and RoleToUserService.
 */
package systems.solririx.auth.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.entity.VirtualLoginPassword;
import systems.solririx.auth.form.LoginPasswordForm;
import systems.solririx.auth.form.RegistrationForm;
import systems.solririx.auth.repository.LoginPasswordRepo;
import systems.solririx.auth.repository.RolesToUserRepo;
import systems.solririx.auth.repository.UserDataRepository;
import systems.solririx.auth.repository.VirtualLoginPasswordRepo;
import systems.solririx.auth.role_validator.entity.RolesToUser;
import systems.solririx.auth.role_validator.entity.UserRole;
import systems.solririx.auth.util.PasswordService;
import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.annotations.DeleteStrategy;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.controller.items.magic.MagicRequest;
import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.shared.exceptions.AuthorizationFailedException;
import systems.solririx.shared.exceptions.AuthorizationNotFoundException;
import systems.solririx.shared.exceptions.ItemForAddContainsIdException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.postgres.repository.PaginationRepository;
import systems.solririx.shared.postgres.service.PaginationService;
import systems.solririx.shared.repository.QueryCase;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.utils.bean_copier.BeanCopier;

@Service
@DataRetrieverDescription(model = LoginPassword.class, form = LoginPasswordForm.class, repo = LoginPasswordRepo.class)
@DeleteStrategy(DeleteStrategy.REMOVE)
public class LoginPasswordService extends PaginationService<LoginPassword> {

    private final LoginPasswordRepo repo;
    private final UserDataRepository userRepository;
    private final RoleServiceImpl roleService;
    private final PasswordService passwordService;
    private final RoleToUserService roleToUserService;

    public LoginPasswordService(WebContext context, LoginPasswordRepo repo,
                                UserDataRepository userDataRepository,
                                RoleServiceImpl roleService,
                                PasswordService passwordService,
                                RoleToUserService roleToUserService) {
        super(context);
        this.repo = repo;
        this.userRepository = userDataRepository;
        this.roleService=roleService;
        this.passwordService=passwordService;
        this.roleToUserService=roleToUserService;
    }

    @Override
    public PaginationRepository<LoginPassword> getRepository() {
        // The injected repo replaces the annotation-driven one, so isOnlyOne and the inherited
        // methods work on it.
        return repo;
    }

    public UserData saveUserData(RegistrationForm form) {
        UserData data = new UserData();
        // Login and email both take the form's email, so the user can later be found by a login
        // equal to that email.
        data.setLogin(form.getEmail());
        data.setEmail(form.getEmail());
        data.setName(form.getName());
        return userRepository.save(data);
    }

    public LoginPassword formToPojo(RegistrationForm form) {
        return LoginPassword.from(form);
    }

    @Override
    public LoginPassword preAdd(LoginPassword object) throws ItemForAddContainsIdException {
        // The password is hashed in place, and the method returns without calling the parent's
        // preAdd.
        object.setPassword(passwordService.toPassword(object.getPassword(), false));
        return object;
    }

    /** A removed login takes its role assignments (which point at it) with it. */
    @Override
    public LoginPassword preDelete(LoginPassword object) {
        RolesToUserRepo roles = getBean(RolesToUserRepo.class);
        // Deletes every RolesToUser whose "password" field refers to this login, before the login
        // itself is removed.
        roles.deleteAll(roles.findAll(QueryCase.equalsOf("password", object).specification()));
        return object;
    }

    public void saveUserRoles(LoginPassword lp, ScopeModel scope) {
        roleService.applyRolesToUser(lp, scope);
    }

    public List<String> findUsersByLogin(String text) {
        // Case-insensitive substring match on login, limited to the first 50 matches; only the
        // login strings are returned.
        final Page<LoginPassword> res = repo.filteredData(this.getFilterImpl().setInsensitive(true).contains("login", text), PageRequest.of(0, 50));
        final ArrayList<String> logins = new ArrayList<>();
        res.forEach(x -> logins.add(x.getLogin()));
        return logins;
    }

    public Optional<LoginPassword> findUserByLogin(String login) {
        // Exact login match; an unknown login gives an empty Optional.
        return repo.filteredOne(this.getFilterImpl().eq("login", login));
    }

    /**
     * A missing login or role throws ItemNotFoundException; if both exist but are not linked, the
     * result is an empty Optional.
     */
    public Optional<RolesToUser> findUserAssigment(String login, Long roleId) throws ItemNotFoundException {
        LoginPassword loginPassword = findUserByLogin(login).orElseThrow(() -> ItemNotFoundException.fromId(login));
        UserRole role = roleService.findById(roleId).orElseThrow(() -> ItemNotFoundException.fromId(roleId));
        return roleToUserService.findByRoleAndUser(role, loginPassword);
    }
    /**
     * Uses repo.findByLogin rather than the filter. A missing role or login throws
     * NoSuchElementException from orElseThrow.
     */
    public RolesToUser assignUser(String userLogin, Long roleId) {
        return roleToUserService.applyRole(roleService.findById(roleId).orElseThrow(),
                repo.findByLogin(userLogin).orElseThrow());
    }

    @Override
    public Optional<LoginPassword> findById(Serializable id) {
        Optional<LoginPassword> res = super.findById(id);
        if (res.isPresent()) {
            // Returns a copy with the password replaced by "*****", leaving the loaded record's
            // password as it is.
            final LoginPassword newLP = getBean(BeanCopier.class).copy(res.get(), LoginPassword.class);
            newLP.setPassword("*****");
            return Optional.of(newLP);
        }
        return res;
    }

    @Override
    public Page<LoginPassword> search(MagicRequest request) {
        // Only admins get past this check; everyone else gets AccessDeniedException.
        if (!getUtils().isAdmin()) {
            throw new AccessDeniedException("only.admin.can.search_this");
        }
        final Page<LoginPassword> res = super.search(request);
        List<LoginPassword> loginPasswords = new ArrayList<>();
        for (LoginPassword r : res) {
            // Each result is copied and its password replaced by "********" before the copies are
            // returned in the page.
            final LoginPassword newLP = getBean(BeanCopier.class).copy(r, LoginPassword.class);
            newLP.setPassword("********");
            loginPasswords.add(newLP);
        }
        res.getContent().clear();
        res.getContent().addAll(loginPasswords);
        return res;
    }

    public LoginPassword findOrThrow(LoginPassword loginPassword) {
        // Defaults to a real login, not a virtual one.
        return findOrThrow(loginPassword, true);
    }

    public Optional<LoginPassword> login(String login, String hashedPassword, String code) {
        Optional<LoginPassword> res = repo.login(login, hashedPassword);
        // Without two-factor (null or false), the result of the hash match is returned as is,
        // including when it is empty.
        if (res.isEmpty() || (res.get().getTwoFactor() == null || res.get().getTwoFactor() == Boolean.FALSE)) {
            return res;
        }
        String totpCode = getContext().getBean(UserServiceImpl.class).getTOTPCode(this, login);
        // With two-factor on, the expected TOTP comes from UserServiceImpl and is compared
        // case-insensitively. A missing expected code or any mismatch throws
        // AuthorizationNotFoundException.
        if (totpCode == null || !totpCode.equalsIgnoreCase(code)) {
            throw new AuthorizationNotFoundException("Code was wrong! ");
        }
        return res;
    }

    public LoginPassword findOrThrow(LoginPassword loginPassword, boolean real) {
        if (real) {
            // The password goes to login unchanged, whereas the virtual branch below hashes it
            // first.
            Optional<LoginPassword> found = login(loginPassword.getLogin(), loginPassword.getPassword(), loginPassword.getTwoFactorCode());
            if (found.isEmpty()) {
                throw new AuthorizationFailedException(loginPassword.getLogin());
            } else {
                return found.get();
            }
        } else {
            // The virtual login is matched on login and hashed password. It must exist and be
            // active; otherwise AccessDeniedException is thrown.
            Optional<VirtualLoginPassword> virtualLogin = getContext().getBean(VirtualLoginPasswordRepo.class).login(loginPassword.getLogin(), passwordService.toPassword(loginPassword.getPassword(), false));

            if (virtualLogin.isEmpty() || !virtualLogin.get().getIsActive()) throw new AccessDeniedException("User is not found or inactive");
            final Long ownerId = virtualLogin.get().getUserDataId();

            final UserData userData = getContext().getBean(UserDataRepository.class).findById(ownerId).orElseThrow(() -> new AccessDeniedException("The managing owner not found"));
            // Returns the owner's real login record, not the virtual one. A missing owner or owner
            // login throws AccessDeniedException, each with its own message.
            return getContext().getBean(LoginPasswordRepo.class).findByLogin(userData.getLogin()).orElseThrow(() -> new AccessDeniedException("User is not present owned by virtual user"));
        }
    }

    public boolean isOnlyOne() {
        // True when zero or one login records exist.
        return getRepository().count() < 2;
    }
}
