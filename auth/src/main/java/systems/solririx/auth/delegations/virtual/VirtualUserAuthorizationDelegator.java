/*
 * Handles logins for virtual users. A request whose AUTH_TYPE header equals VIRTUAL is routed
 * here, and its login and password are matched against stored virtual credentials. The owning
 * UserData must exist and must not be blocked before token issuing is handed to
 * DirectUserLoginAuthorization under the VIRTUAL type. Refresh loads the owner from the refresh
 * token, validates the token against the request scope and reissues VIRTUAL tokens for the owner's
 * login. Every collaborator is fetched from the LocalWebContext on each call, and registration,
 * password change and password reset are always refused.
 */
package systems.solririx.auth.delegations.virtual;

import jakarta.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.config.AuthorizationDelegator;
import systems.solririx.auth.config.AuthorizeResponse;
import systems.solririx.auth.entity.RefreshToken;
import systems.solririx.auth.entity.VirtualLoginPassword;
import systems.solririx.auth.exception.UserIsBlockedException;
import systems.solririx.auth.exception.VirtualUserAuthorizationException;
import systems.solririx.auth.form.ChangePasswordForm;
import systems.solririx.auth.form.RegistrationForm;
import systems.solririx.auth.repository.UserDataRepository;
import systems.solririx.auth.repository.VirtualLoginPasswordRepo;
import systems.solririx.auth.role_validator.TokenProvider;
import systems.solririx.auth.service.AuthScopeService;
import systems.solririx.auth.service.LoginPasswordService;
import systems.solririx.auth.service.ProfilePageService;
import systems.solririx.auth.service.RefreshTokenService;
import systems.solririx.auth.util.PasswordService;
import systems.solririx.shared.auth_client.form.UserTokenDTO;
import systems.solririx.shared.config.WebContext.LocalWebContext;
import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.shared.exceptions.AuthorizationFailedException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.scopes.model.ScopeModel;

public class VirtualUserAuthorizationDelegator implements AuthorizationDelegator {
    private static final Logger log = LoggerFactory.getLogger(VirtualUserAuthorizationDelegator.class);

    /**
     * Header value that selects this delegator, and the type label under which tokens are issued
     * and removed.
     */
    public static final String AUTH_TYPE_VIRTUAL = "VIRTUAL";

    @Override
    public AuthorizeResponse authorize(HttpServletRequest request, LoginPassword password, LocalWebContext context, boolean isRefreshAuth) {
        // The scope is resolved before credentials are checked, with a null user id because the
        // caller is not yet known.
        final ScopeModel scope = context.getBean(AuthScopeService.class).getScopeFromRequest(request, null, true);

        // The raw password first goes through PasswordService.toPassword with the refresh flag,
        // and the repository matches the login and the converted value together; no match throws
        // AuthorizationFailedException naming only the login.
        VirtualLoginPassword item = context.getBean(VirtualLoginPasswordRepo.class)
                    .login(password.getLogin(), context.getBean(PasswordService.class)
                            .toPassword(password.getPassword(), isRefreshAuth))
                    .orElseThrow(() -> new AuthorizationFailedException(password.getLogin()));
        // A null active flag does not block; only an explicit false stops the login.
        if (item.getIsActive() != null && item.getIsActive() == Boolean.FALSE) {
            throw new VirtualUserAuthorizationException("User " + password.getLogin() + " is blocked");
        }

        // VirtualUserAuthorizationException extends UserIsBlockedException, so a missing owner and
        // an inactive login both reach callers as access denied.
        final UserData toAuth = context.getBean(UserDataRepository.class).findById(item.getUserDataId())
                .orElseThrow(() -> new VirtualUserAuthorizationException("User assigned to virtual user does not exist"));
        if (toAuth.getBlocked() == Boolean.TRUE)
            throw new UserIsBlockedException(" User owning this virtual user is blocked");

        // Token issuing gets the caller's original LoginPassword, not the converted value,
        // together with the scope resolved above.
        return AuthorizeResponse.of(new DirectUserLoginAuthorization(AUTH_TYPE_VIRTUAL).authorize(password, context, scope, isRefreshAuth), false);
    }

    @Override
    public AuthorizeResponse refreshToken(HttpServletRequest request, String refreshToken, LocalWebContext context) {
        final RefreshToken token = context.getBean(RefreshTokenService.class).findByToken(refreshToken);
        final ProfilePageService profilePageService = context.getBean(ProfilePageService.class);
        // The owner comes from the token's stored user id and is limited to rows that are not
        // deleted; no match raises ItemNotFoundException with that id.
        final UserData user = profilePageService.filteredFirst(profilePageService.getFilterImpl().id(token.getUserDataId())
                .and(profilePageService.getNotDeletedQuery())).orElseThrow(() ->  ItemNotFoundException.fromId(token.getUserDataId()));
        final ScopeModel scope = context.getBean(AuthScopeService.class).getScopeFromRequest(request, user.getId(), true);
        // Here the scope is built with the owner's id, and the token must pass validation against
        // it before the login lookup and the blocked check run.
        context.getBean(RefreshTokenService.class).validateRefreshToken(token, scope);

        LoginPassword password = context.getBean(LoginPasswordService.class).findUserByLogin(user.getLogin())
                    .orElseThrow(() -> ItemNotFoundException.fromId("Login Password not found: " + user.getLogin()));
        // The refresh token names the owner, not the virtual login: the owner's stored login is
        // checked (its hash kept), the owner must not be blocked, and the tokens stay VIRTUAL.
        if (user.getBlocked() == Boolean.TRUE)
            throw new UserIsBlockedException(" User owning this virtual user is blocked");
        return AuthorizeResponse.of(new DirectUserLoginAuthorization(AUTH_TYPE_VIRTUAL).authorize(password, context, scope, true), false);

    }

    @Override
    public boolean shouldAuthorize(HttpServletRequest request, LocalWebContext context) {
        // This is an exact, case-sensitive match; a missing header yields null, which never equals
        // the constant, so this method returns false.
        if (AUTH_TYPE_VIRTUAL.equals(request.getHeader("AUTH_TYPE"))) {
            log.debug("Header AUTH-TYPE declares to use VirtualUserAuth");
            return true;
        } else {
            log.debug("Header AUTH-TYPE declares not to use VirtualUserAuth");
            return false;
        }
    }

    @Override
    public boolean blockUser(boolean block, Long userDataId, LocalWebContext context) {
        return true;
    }

    @Override
    public boolean logout(String token, LocalWebContext context, ScopeModel scope) {
        // Removal uses the VIRTUAL type and the given scope, and true is returned once
        // removeAuthToken returns.
        context.getBean(TokenProvider.class).removeAuthToken(token, AUTH_TYPE_VIRTUAL, scope);
        return true;
    }

    @Override
    public boolean register(RegistrationForm form, LocalWebContext context, ScopeModel scope, Long invitationId) {
        throw new AccessDeniedException("registering virtual users is not possible");
    }

    @Override
    @SneakyThrows
    public void validate(UserTokenDTO dto, LocalWebContext context) {
        try {
            // The DTO's own validation runs before the blocked check, so its failures come first;
            // only the DTO's user data is checked here, not the virtual login's active flag, which
            // authorize checks.
            dto.validate(context);
            if (dto.getUserData().getBlocked() == Boolean.TRUE) {
                throw new UserIsBlockedException("User is blocked");
            }
        }catch (Throwable ex){
            throw ex;
        }

    }

    @Override
    public boolean changePassword(HttpServletRequest req, LocalWebContext context, ChangePasswordForm changePasswordForm, ScopeModel scope) {
        throw new AccessDeniedException("changing password of virtual users is not possible");
    }

    @Override
    public String forgetPassword(HttpServletRequest req, LocalWebContext context, String login) {
        throw new AccessDeniedException("forget password of virtual users is not possible");
    }
}
