/*
 * Authenticates a login and password and issues a token. authorize converts the password, looks
 * the credentials up, resolves the user entity by login, builds a token with the user's roles,
 * then records the attempt. Every collaborator is fetched from the supplied context on each call
 * rather than held in fields, so the class keeps no state between calls.
 */
package systems.solririx.usb.auth.delegations.simple;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import systems.solririx.shared.config.WebContext;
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
import systems.solririx.usb.auth.service.LoginPasswordService;
import systems.solririx.usb.auth.util.PasswordService;

public class SimpleTokenAuthorization implements AuthorizationAttemptProcessor {
    private static final Logger log = LoggerFactory.getLogger(SimpleTokenAuthorization.class);

    @Override
    public UserTokenDTO authorize(LoginPassword password, WebContext.LocalWebContext context) {
// Getting all beans required
        PasswordService passwordService = context.getBean(PasswordService.class);
        LoginPasswordService loginPasswordService = context.getBean(LoginPasswordService.class);
        TokenProvider tokenProvider = context.getBean(TokenProvider.class);

// Authorization process
        LoginPassword res = null;
        // Replaces the password on the caller's object with the PasswordService form before the
        // lookup, so the object passed in is changed.
        password.setPassword(passwordService.toPassword(password.getPassword()));
        try {
             res = loginPasswordService.findOrThrow(password, true);
            // A null result and an AccessDeniedException from the lookup both end as
            // AuthorizationFailedException carrying the login.
            if (res == null)throw new AccessDeniedException(password.getLogin());
        } catch (AccessDeniedException e){
            throw new AuthorizationFailedException(password.getLogin());
        }

// User creation branch. We will get user entity if exists, or create new one (setting login and email)
        UserData userData = createUser(res, context);

// Token creation branch.
        UserTokenDTO dto = new UserTokenDTO();
        dto.setUserData(userData);
        log.debug("Authorization ->  , creating token: {}",password.getLogin());
        List<UserRole> roles = passwordService.getRoles(res);
        // The token is built while dto holds only the user data, because the token and roles are
        // set on it afterwards.
        String token = tokenProvider.createToken(dto, "DEFAULT", roles);
        dto.setToken(token);
        dto.setRoles(roles);
// Saving login attempt
        saveLoginAttempt(dto, context);
        return dto;
    }


    @Override
    public  UserData createUser(LoginPassword loginPassword, WebContext.LocalWebContext context){
        UserData temp = new UserData();
        temp.setLogin(loginPassword.getLogin());
        Optional<UserData> user = context.getBean(UserDataRepository.class).findByLogin(temp.getLogin());
        // orElseGet calls the private overload only when no user with that login exists, and the
        // new entity is returned without being saved here.
        return user.orElseGet(() -> createUser(temp));
    }

    private  UserData createUser(UserData temp) {
            UserData newUserData = new UserData();
            newUserData.setLogin(temp.getLogin());
            // Email takes the login value.
            newUserData.setEmail(temp.getLogin());
        return newUserData;
    }




    @Override
    public void saveLoginAttempt(UserTokenDTO user, WebContext.LocalWebContext context){
        LoginHistory history = new LoginHistory();
        log.debug("TRacing Login history started");
        history.setUserData(user.getUserData());
        history.setToken(user.getToken());
        history.setAuthorizationType("DEFAULT");
        history.setLogin(user.getUserData().getLogin());
        context.getBean(LoginHistoryRepository.class).save(history);
    }
}
