/*
 * Handles password logins whose request has no AUTH-TYPE header or the value DEFAULT. authorize
 * reuses a UserTokenDTO already held in Spring's SecurityContextHolder once it passes validation.
 * Otherwise it hands the credentials to SimpleTokenAuthorization and stores the result in that
 * holder. logout clears the holder and removes the token; blockUser and validate enforce the
 * blocked flag on stored users.
 */
package systems.solririx.usb.auth.delegations.simple;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.AuthorizationFailedException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.config.AuthorizationDelegator;
import systems.solririx.usb.auth.config.AuthorizeResponse;
import systems.solririx.usb.auth.data_providers.ServerTypeProvider;
import systems.solririx.usb.auth.exception.UserIsBlockedException;
import systems.solririx.usb.auth.repository.ServerConfigRepo;
import systems.solririx.usb.auth.repository.UserDataRepository;
import systems.solririx.usb.auth.role_validator.TokenProvider;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;

public class DefaultAuthorizationDelegator  implements AuthorizationDelegator{
    private static final Logger log = LoggerFactory.getLogger(DefaultAuthorizationDelegator.class);
    public static final String AUTH_TYPE_DEFAULT = "DEFAULT";

    @Override
    public AuthorizeResponse authorize(HttpServletRequest request, LoginPassword password, WebContext.LocalWebContext context) {
        UserTokenDTO res;
        // An authentication of any other type in the context is ignored, and the credentials are
        // checked instead.
        if (SecurityContextHolder.getContext().getAuthentication() != null){
            log.debug("We have token in context, trying to validate it");
            Authentication dto = SecurityContextHolder.getContext().getAuthentication();
            if (dto instanceof  UserTokenDTO) {
                validate((UserTokenDTO) dto, context);
                log.debug("Token validation success");
                // The true flag marks a response built from the token already in the context,
                // unlike the false returned for a fresh login.
                return AuthorizeResponse.of((UserTokenDTO) dto, true);
            }
        }
        res = new SimpleTokenAuthorization().authorize(password, context);
        // invokeAuthError always throws, so a null result never reaches setAuthentication.
        if (res == null){
            log.debug("Authorization failed. We throw authorization exception");
            invokeAuthError(password);
        }
        SecurityContextHolder.getContext().setAuthentication(res);
        return AuthorizeResponse.of(res, false);
    }

    private void invokeAuthError(LoginPassword password) {
        throw new AuthorizationFailedException(password.getLogin());
    }

    @Override
    public boolean shouldAuthorize(HttpServletRequest request, WebContext.LocalWebContext context) {
        // A missing header counts as DEFAULT; any other value, such as LDAP or VIRTUAL, leaves the
        // request to another delegator.
        if (request.getHeader("AUTH-TYPE") != null && !AUTH_TYPE_DEFAULT.equals(request.getHeader("AUTH-TYPE"))){
            log.debug("Header AUTH-TYPE declares not to use DefaultAuthorizationDelegator");
            return false;
        }
        log.debug("Header AUTH-TYPE declares to use DefaultAuthorizationDelegator");
        // An active LDAP server makes this delegator throw instead of returning false, so default
        // logins fail outright while LDAP is configured.
        if (context.getBean(ServerConfigRepo.class).findFirstByActiveIsTrueAndType(ServerTypeProvider.LDAP).isPresent()){
            throw new AuthorizationFailedException("LDAP CONFIG is active. Default authorization is not possible");
        }
        return true;
    }

    @Override
    public boolean blockUser(boolean block, Long userDataId, WebContext.LocalWebContext context) {
        var userDataRepository = context.getBean(UserDataRepository.class);
        UserData item = userDataRepository.findById(userDataId).orElseThrow(()-> new ItemNotFoundException(userDataId));
        item.setBlocked(block);
        userDataRepository.save(item);

        // Only blocking removes the user's tokens; unblocking just stores the flag.
        if (block) context.getBean(TokenProvider.class).removeAuthTokens(item.getId());
        return true;
    }

    @Override
    public boolean logout(String token, WebContext.LocalWebContext context) {
        // The context is cleared before the token is removed, so the current thread stops carrying
        // the logged-out authentication.
        SecurityContextHolder.getContext().setAuthentication(null);
        context.getBean(TokenProvider.class).removeAuthToken(token, AUTH_TYPE_DEFAULT);
        return true;

    }

    @Override
    @SneakyThrows
    public void validate(UserTokenDTO dto, WebContext.LocalWebContext context) {
        // The blocked check runs only after token validation; a null blocked flag counts as not
        // blocked.
        dto.validate(context);
        if (dto.getUserData().getBlocked() == Boolean.TRUE ){
            throw new UserIsBlockedException("User is blocked");
        }
    }
}
