/*
 * Manages real logins: password hashing, role assignment, login search and credential checks.
 * saveUserData, formToPojo with preAdd, and saveUserRoles each handle one part of a registration.
 * login matches a login with its hashed password and, when two-factor is on, also demands the
 * current TOTP code from SecurityUtils. findOrThrow either checks a real login through login, or
 * accepts an active virtual login and returns the record of the user who owns it.
 */
package systems.solririx.usb.auth.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.shared.exceptions.AuthorizationFailedException;
import systems.solririx.shared.exceptions.AuthorizationNotFoundException;
import systems.solririx.shared.exceptions.ItemForAddContainsIdException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.repository.PaginationRepository;
import systems.solririx.shared.repository.QueryCase;
import systems.solririx.shared.service.AddEditFormService;
import systems.solririx.shared.service.DefaultRepoServiceImpl;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.client.utils.SecurityUtils;
import systems.solririx.usb.auth.controller.RoleToUserService;
import systems.solririx.usb.auth.entity.VirtualLoginPassword;
import systems.solririx.usb.auth.pages.model.RegistrationForm;
import systems.solririx.usb.auth.repository.LoginPasswordRepo;
import systems.solririx.usb.auth.repository.UserDataRepository;
import systems.solririx.usb.auth.repository.VirtualLoginPasswordRepo;
import systems.solririx.usb.auth.role_validator.entity.RolesToUser;
import systems.solririx.usb.auth.role_validator.entity.UserRole;
import systems.solririx.usb.auth.util.PasswordService;

@Service
@DataRetrieverDescription(
        model = LoginPassword.class,
        form = RegistrationForm.class,
        repo = LoginPasswordRepo.class
)
public class LoginPasswordService extends DefaultRepoServiceImpl<LoginPassword> implements AddEditFormService<LoginPassword> {
    /**
     * Local context named for this service; login and the virtual branch of findOrThrow fetch
     * beans from it at call time.
     */
    private WebContext.LocalWebContext context;
    private final LoginPasswordRepo repo;
    private final UserDataRepository userRepository;
    private final RoleServiceImpl roleService;
    private final PasswordService passwordService;
    private final RoleToUserService roleToUserService;

    public LoginPasswordService(WebContext context,
                                LoginPasswordRepo repo,
                                UserDataRepository userDataRepository,
                                RoleServiceImpl roleService, PasswordService passwordService, RoleToUserService roleToUserService) {
        this.context = WebContext.LocalWebContext.of("login.password.service", context );
        this.repo = repo;
        this.userRepository = userDataRepository;
        this.roleService = roleService;
        this.passwordService = passwordService;
        this.roleToUserService = roleToUserService;
    }

    public PaginationRepository<LoginPassword> getRepository() {
        return repo;
    }

    /**
     * The e-mail is stored as both login and email; the virtual branch of findOrThrow later looks
     * a LoginPassword up by this profile login.
     */
    public UserData saveUserData(RegistrationForm form) {
        UserData data = new UserData();
        data.setLogin(form.getEmail());
        data.setEmail(form.getEmail());
        data.setName(form.getName());
        return userRepository.save(data);
    }

    public LoginPassword formToPojo(RegistrationForm form){
        return LoginPassword.from(form);
    }

    /**
     * Replaces the plain password with its PasswordService hash and returns the same object, so
     * repo.login later compares one hash with another.
     */
    @Override
    public LoginPassword preAdd(LoginPassword object) throws ItemForAddContainsIdException {
        object.setPassword(passwordService.toPassword(object.getPassword()));
        return object;
    }

    /**
     * Gives the login every role flagged autoApply, through RoleServiceImpl.applyRolesToUser.
     */
    public void saveUserRoles(LoginPassword lp){
        roleService.applyRolesToUser(lp);
    }

    /**
     * A containsInSensitive match on login, limited to the first page of 50 records; only the
     * login names are returned.
     */
    public List<String> findUsersByLogin(String text) {
        Page<LoginPassword> res = repo.findAll(QueryCase.containsInSensitive("login", text).string().specification(), PageRequest.of(0,50));
        ArrayList<String> logins = new ArrayList<>();
        res.forEach(x->logins.add(x.getLogin()));
        return logins;
    }

    public Optional<LoginPassword> findUserByLogin(String login) {
        return repo.findOne(QueryCase.equalsOf("login", login).string().specification());
    }

    /**
     * Resolves both ends first and throws ItemNotFoundException with the missing login or role id,
     * then asks RoleToUserService for the link between them.
     */
    public Optional<RolesToUser> findUserAssigment(String login, Long roleId) throws ItemNotFoundException {
        LoginPassword loginPassword = findUserByLogin(login).orElseThrow(()->new ItemNotFoundException(login));
        UserRole role = roleService.findById(roleId).orElseThrow(()-> new ItemNotFoundException(roleId));
        return roleToUserService.findByRoleAndUser(role, loginPassword);
    }

    /**
     * Unlike findUserAssigment, a missing role or login surfaces here as the
     * NoSuchElementException from Optional.orElseThrow().
     */
    public RolesToUser assignUser(String userLogin, Long roleId) {
        return roleToUserService.applyRole(roleService.findById(roleId).orElseThrow(), repo.findByLogin(userLogin).orElseThrow());
    }


    public LoginPassword findOrThrow(LoginPassword loginPassword) {
        return findOrThrow(loginPassword, true);
    }

    /**
     * The repository compares hashedPassword as given, so it must already be hashed. A twoFactor
     * of null or Boolean.FALSE skips the code check; otherwise a code that does not match the TOTP
     * code, ignoring case, throws AuthorizationNotFoundException. When the credentials do not
     * match, the empty Optional is returned and no code is checked.
     */
    public Optional<LoginPassword> login(String login, String hashedPassword, String code){
        Optional<LoginPassword> res = repo.login(login, hashedPassword);
        if(!res.isEmpty() && (res.get().getTwoFactor() != null && res.get().getTwoFactor()!=Boolean.FALSE)){
            SecurityUtils security = context.getBean(SecurityUtils.class);
            String totpCode = security.getTOTPCode(this, login);
//          If no key can be found, the code cannot be checked and the login is refused.
            if(totpCode==null || !totpCode.equalsIgnoreCase(code))
                throw new AuthorizationNotFoundException("Code was wrong! ");
        }
        return res;
    }

    /**
     * With real true, the record's own credentials are checked and a mismatch throws
     * AuthorizationFailedException. With real false, they are checked against virtual logins
     * instead, and an active match is traced through its owner's UserData login to the owner's
     * LoginPassword, which is returned.
     */
    public LoginPassword findOrThrow(LoginPassword loginPassword, boolean real) {
        if(real) {
            // The password goes to login unchanged, so the caller must supply it already hashed.
            Optional<LoginPassword> found = login(loginPassword.getLogin(), loginPassword.getPassword(), loginPassword.getTwoFactorCode());
            if(found.isEmpty())
                throw new AuthorizationFailedException(loginPassword.getLogin());

            return found.get();
        }

        Optional<VirtualLoginPassword> virtualLogin = context.getBean(VirtualLoginPasswordRepo.class).login(loginPassword.getLogin(), loginPassword.getPassword());

        if(!virtualLogin.isEmpty() && virtualLogin.get().getIsActive()){
            Long ownerId = virtualLogin.get().getUserDataId();
            // A missing owner and a login with no LoginPassword each raise AccessDeniedException,
            // each with its own message.
            String login = context.getBean(UserDataRepository.class).findById(ownerId).orElseThrow(() -> new AccessDeniedException("The managing owner not found")).getLogin();
            return context.getBean(LoginPasswordRepo.class).findByLogin(login)
                    .orElseThrow(() -> new AccessDeniedException("User is not present owned by virtual user"));
        }else{
            throw new AccessDeniedException("User is not found or inactive");
        }
    }
}
