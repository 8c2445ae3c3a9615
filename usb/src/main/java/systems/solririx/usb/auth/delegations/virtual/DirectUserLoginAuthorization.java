/*
 * Authorizes a login against its stored credentials and issues a token for it. authorize resolves
 * the stored LoginPassword, finds or builds the matching UserData, asks PasswordService for roles,
 * has TokenProvider create the token and then records the attempt in LoginHistory. Collaborators
 * are fetched from the LocalWebContext on each call, so the object itself holds only the
 * authorization type string written into each history row.
 */
package systems.solririx.usb.auth.delegations.virtual;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.shared.exceptions.AuthorizationFailedException;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.delegations.simple.AuthorizationAttemptProcessor;
import systems.solririx.usb.auth.entity.LoginHistory;
import systems.solririx.usb.auth.repository.LoginHistoryRepository;
import systems.solririx.usb.auth.repository.UserDataRepository;
import systems.solririx.usb.auth.role_validator.TokenProvider;
import systems.solririx.usb.auth.role_validator.entity.UserRole;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;
import systems.solririx.usb.auth.service.LoginPasswordService;
import systems.solririx.usb.auth.util.PasswordService;

@Slf4j
public class DirectUserLoginAuthorization implements AuthorizationAttemptProcessor {
    /**
     * Label stored as authorizationType in each LoginHistory row; it does not affect the token
     * type passed to TokenProvider.
     */
    private String type;

    public DirectUserLoginAuthorization(String type) {
        this.type = type;
    }

    @Override
    public UserTokenDTO authorize(LoginPassword password, WebContext.LocalWebContext context) {
        PasswordService passwordService = context.getBean(PasswordService.class);
        LoginPasswordService loginPasswordService = context.getBean(LoginPasswordService.class);
        TokenProvider tokenProvider = context.getBean(TokenProvider.class);
        LoginPassword res = null;
        try {
            // Any AccessDeniedException, whether thrown by findOrThrow or by the null check below,
            // is rethrown as AuthorizationFailedException carrying only the login, so callers see
            // a single failure type.
            res = loginPasswordService.findOrThrow(password, true);
            if (res == null) {
                throw new AccessDeniedException(password.getLogin());
            }
        }catch (AccessDeniedException e){
            throw new AuthorizationFailedException(password.getLogin());
        }
        // User data is attached before the token is created, so createToken receives a DTO that
        // already carries the user.
        UserData userData = createUser(res, context);
        UserTokenDTO dto = new UserTokenDTO();
        dto.setUserData(userData);
        log.debug("Authorization ->  , creating token: {}", password.getLogin());
        List<UserRole> roles = passwordService.getRoles(res);
        // The token type is always VIRTUAL, and the roles come from the resolved credentials
        // rather than the incoming ones.
        String token = tokenProvider.createToken(dto, "VIRTUAL", roles);
        dto.setToken(token);
        dto.setRoles(roles);
        saveLoginAttempt(dto, context);
        return dto;
    }

    @Override
    public UserData createUser(LoginPassword loginPassword, WebContext.LocalWebContext context) {
        UserData temp = new UserData();
        temp.setLogin(loginPassword.getLogin());
        Optional<UserData> user = context.getBean(UserDataRepository.class).findByLogin(temp.getLogin());
        // orElseGet builds the fallback only when no stored user has this login, and that fallback
        // is not persisted here.
        return user.orElseGet(() -> createUser(temp));
    }

    private UserData createUser(UserData temp) {
        UserData newUserData = new UserData();
        newUserData.setLogin(temp.getLogin());
        // The login doubles as the email address of the in-memory user.
        newUserData.setEmail(temp.getLogin());
        return newUserData;
    }

    @Override
    public void saveLoginAttempt(UserTokenDTO user, WebContext.LocalWebContext context) {
        LoginHistory history = new LoginHistory();
        log.debug("TRacing Login history started");
        history.setUserData(user.getUserData());
        history.setToken(user.getToken());
        history.setAuthorizationType(type);
        history.setLogin(user.getUserData().getLogin());
        context.getBean(LoginHistoryRepository.class).save(history);
    }
}
