/*
 * Authorizes a virtual user, a secondary credential tied to a real account, and then logs in as
 * that owning account. authorize matches the virtual login and the PasswordService-converted
 * password, rejects an inactive virtual entry, loads the owning UserData and rejects it if
 * blocked. It then fetches the owner's LoginPassword and hands it to DirectUserLoginAuthorization
 * labelled VIRTUAL, so the token and history belong to the owner. shouldAuthorize routes requests
 * here by the AUTH-TYPE header, and logout and validate work on tokens of that same type.
 */
package systems.solririx.usb.auth.delegations.virtual;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.AuthorizationFailedException;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.config.AuthorizationDelegator;
import systems.solririx.usb.auth.config.AuthorizeResponse;
import systems.solririx.usb.auth.entity.VirtualLoginPassword;
import systems.solririx.usb.auth.exception.UserIsBlockedException;
import systems.solririx.usb.auth.exception.VirtualUserAuthorizationException;
import systems.solririx.usb.auth.repository.LoginPasswordRepo;
import systems.solririx.usb.auth.repository.UserDataRepository;
import systems.solririx.usb.auth.repository.VirtualLoginPasswordRepo;
import systems.solririx.usb.auth.role_validator.TokenProvider;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;
import systems.solririx.usb.auth.util.PasswordService;

/**
 * Autorizátor virtuálních uživatelů; po ověření se autorizuje jako nadřazený uživatel.
 * */
@Slf4j
public class VirtualUserAuthorizationDelegator implements AuthorizationDelegator {
    /**
     * Header value that selects this delegator, and the type label used for tokens and login
     * history.
     */
    public static final String AUTH_TYPE_VIRTUAL = "VIRTUAL";

    @Override
    public AuthorizeResponse authorize(HttpServletRequest request, LoginPassword password, WebContext.LocalWebContext context) {
        // The repository is queried with the value returned by toPassword, not the raw password;
        // when nothing matches, the login fails with AuthorizationFailedException.
        VirtualLoginPassword item = context.getBean(VirtualLoginPasswordRepo.class)
                .login(password.getLogin(), context.getBean(PasswordService.class).toPassword((password.getPassword())))
                .orElseThrow(()->new AuthorizationFailedException(password.getLogin()));

        // A null isActive counts as active; only an explicit false blocks the virtual login.
        if(item.getIsActive() != null && item.getIsActive() == FALSE)
            throw new VirtualUserAuthorizationException("User "+password.getLogin()+" is blocked");

        UserData toAuth = context.getBean(UserDataRepository.class).findById(item.getUserDataId())
                .orElseThrow(()-> new VirtualUserAuthorizationException("User assigned to virtual user does not exist"));

        if(toAuth.getBlocked() == TRUE)
            throw new UserIsBlockedException(" User owning this virtual user is blocked");


        // orElseThrow without a supplier throws NoSuchElementException when the owner has no
        // credentials.
        LoginPassword realUserLoginPassword = context.getBean(LoginPasswordRepo.class)
                .findByLogin(toAuth.getLogin()).orElseThrow();

        return AuthorizeResponse.of(new DirectUserLoginAuthorization(AUTH_TYPE_VIRTUAL).authorize(realUserLoginPassword, context), false);
    }

    /**
     * Rozhodne zda se ma pouzit virtualni autorizace
     */
    @Override
    public boolean shouldAuthorize(HttpServletRequest request, WebContext.LocalWebContext context) {
        // The comparison is case-sensitive, and a missing header gives false because equals is
        // called on the constant.
        if(AUTH_TYPE_VIRTUAL.equals(request.getHeader("AUTH-TYPE"))){
            log.debug("Header AUTH-TYPE declares to use VirtualUserAuth");
            return true;
        }else {
            log.debug("Header AUTH-TYPE declares not to use VirtualUserAuth");
            return false;
        }
    }

    /**
     * Blocking is not handled here
     *
     * @param block      should block or unblock
     * @param userDataId blocked user id
     * @return always true
     */
    @Override
    public boolean blockUser(boolean block, Long userDataId, WebContext.LocalWebContext context) {
        return true;
    }

    /**
     * Handles user logout by deleting token
     *
     * @param token user specific token
     * @return true - logout successfully
     */
    @Override
    public boolean logout(String token, WebContext.LocalWebContext context) {
        context.getBean(TokenProvider.class).removeAuthToken(token, AUTH_TYPE_VIRTUAL);
        return true;
    }

    @SneakyThrows
    @Override
    public void validate(UserTokenDTO dto, WebContext.LocalWebContext context) {
        // The DTO's own validation runs first, and the blocked flag is checked only if it passes.
        dto.validate(context);
        if(dto.getUserData().getBlocked() == TRUE)
            throw new UserIsBlockedException("User is blocked");
    }
}
