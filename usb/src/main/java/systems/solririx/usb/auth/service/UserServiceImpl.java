/*
 * Turns a login and plain password into a token for the DEFAULT or VIRTUAL authorization type, and
 * records each successful login. Both authorize methods follow the same path. They hash the
 * password in place through PasswordService and look the credentials up through
 * LoginPasswordService. They then fetch or create the UserData for that login, ask PasswordService
 * for the roles and TokenProvider for the token, and save a LoginHistory row that carries the same
 * type string. A failed lookup surfaces as AuthorizationFailedException carrying the login, and
 * logout touches neither tokens nor history.
 */
package systems.solririx.usb.auth.service;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.shared.exceptions.AuthorizationFailedException;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.entity.LoginHistory;
import systems.solririx.usb.auth.repository.LoginHistoryRepository;
import systems.solririx.usb.auth.repository.UserDataRepository;
import systems.solririx.usb.auth.role_validator.TokenProvider;
import systems.solririx.usb.auth.role_validator.entity.UserRole;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;
import systems.solririx.usb.auth.util.PasswordService;

@Service
public class UserServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);

    private final UserDataRepository userRepository;

    private final TokenProvider tokenProvider;

    private final LoginHistoryRepository historyRepository;

    private final PasswordService passwordService;

    private final LoginPasswordService service;

    public UserServiceImpl(UserDataRepository userRepository,
                           TokenProvider tokenProvider,
                           LoginHistoryRepository historyRepository, PasswordService passwordService, LoginPasswordService service) {
        this.userRepository = userRepository;
        this.tokenProvider = tokenProvider;
        this.historyRepository = historyRepository;
        this.passwordService = passwordService;
        this.service = service;
    }

    /**
     * Overwrites the caller's plain password with its hash before the lookup, so the same
     * LoginPassword object no longer holds the plain text afterwards; findOrThrow gets true here
     * and false in authorizeVirtual.
     */
    public UserTokenDTO authorize(LoginPassword password) {
        LoginPassword res = null;
//      standard password processing.
        password.setPassword(passwordService.toPassword(password.getPassword()));

        try{
            res = service.findOrThrow(password, true);
            // A null result is treated like a thrown AccessDeniedException, so both end as
            // AuthorizationFailedException whose message is the login, e.g. "admin" for a wrong
            // admin password.
            if(res == null)
                throw new AccessDeniedException(password.getLogin());
        }catch (AccessDeniedException e){
            throw new AuthorizationFailedException(password.getLogin());
        }

        // Looked up by login, so the first successful login of a LoginPassword that has no
        // UserData yet creates one here.
        UserData userData = findOrCreateUserData(res);

        UserTokenDTO dto = new UserTokenDTO();
        dto.setUserData(userData);

        log.debug("Start authorizing , creating token: {}", password.getLogin());

        List<UserRole> roles = passwordService.getRoles(res);
        // The type string given here is the same one stored on the history row below, so the token
        // and its history record agree on DEFAULT.
        String token = tokenProvider.createToken(dto, "DEFAULT", roles);
        dto.setToken(token);
        dto.setRoles(roles);

//        Tracing Login history
        LoginHistory history = new LoginHistory();
        log.debug("TRacing Login history started");
        history.setUserData(userData);
        history.setToken(token);
        history.setAuthorizationType("DEFAULT");
        history.setLogin(userData.getLogin());
        // A row is saved on every successful call, even when the returned token equals one issued
        // before, so two logins add two rows.
        historyRepository.save(history);
        log.debug("TRacing Login history finished");
        return dto;
    }

    public UserTokenDTO authorizeVirtual(LoginPassword password) {
        LoginPassword res = null;

//      standard password processing.
        password.setPassword(passwordService.toPassword(password.getPassword()));

        try{
            res = service.findOrThrow(password, false);
            if(res == null)
                throw new AccessDeniedException(password.getLogin());
        }catch (AccessDeniedException e){
            throw new AuthorizationFailedException(password.getLogin());
        }

        UserData userData = findOrCreateUserData(res);

        UserTokenDTO dto = new UserTokenDTO();
        dto.setUserData(userData);

        log.debug("Start authorizing , creating token: {}", password.getLogin());

        List<UserRole> roles = passwordService.getRoles(res);
        // Same flow as authorize; only the findOrThrow flag and the VIRTUAL type differ.
        String token = tokenProvider.createToken(dto, "VIRTUAL", roles);
        dto.setToken(token);
        dto.setRoles(roles);

//        Tracing Login history
        LoginHistory history = new LoginHistory();
        log.debug("TRacing Login history started");
        history.setUserData(userData);
        history.setToken(token);
        history.setAuthorizationType("VIRTUAL");
        history.setLogin(userData.getLogin());
        historyRepository.save(history);
        log.debug("Tracing Login history finished");
        return dto;
    }

    private UserData findOrCreateUserData(LoginPassword principal) {
        try{
            UserData temp = new UserData();
            temp.setLogin(principal.getLogin());

            return userRepository.findByLogin(temp.getLogin()).orElseGet(() -> createUser(temp));
        }catch (Throwable e){
            throw e;
        }
    }

    /**
     * New user data gets the login as both its login and its e-mail, the same values
     * UsersPageService stores for a login added from the users page.
     */
    private UserData createUser(UserData temp) {
        UserData newUserData = new UserData();
        newUserData.setLogin(temp.getLogin());
        newUserData.setEmail(temp.getLogin());
        userRepository.save(newUserData);
        return newUserData;
    }

    /**
     * Clears only the security context of the calling thread, where SecurityContextHolder keeps it
     * by default.
     */
    public void logout() {
        try{
            SecurityContextHolder.getContext().setAuthentication(null);
        }catch (Throwable e){
            throw e;
        }
    }
}
