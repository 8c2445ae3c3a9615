/*
 * Implements login and password authorization plus the account operations around it: refresh,
 * blocking, logout, registration, password change and password restore. authorize finds the user
 * by login, resolves the request scope, checks the user in that scope, and then hands token
 * issuing to SimpleTokenAuthorization. refreshToken maps a refresh token back to its user and
 * credentials, then re-enters authorize with isRefresh set. changePassword also reuses authorize,
 * to verify the current password. The class keeps no state of its own; every service is fetched
 * from the LocalWebContext on each call.
 */
package systems.solririx.auth.delegations.simple;

import jakarta.servlet.http.HttpServletRequest;

import java.rmi.AccessException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.client.utils.AuthenticationService;
import systems.solririx.auth.config.AuthorizationDelegator;
import systems.solririx.auth.config.AuthorizeResponse;
import systems.solririx.auth.entity.ActiveToken;
import systems.solririx.auth.entity.RefreshToken;
import systems.solririx.auth.exception.UserIsBlockedException;
import systems.solririx.auth.form.ChangePasswordForm;
import systems.solririx.auth.form.RegistrationForm;
import systems.solririx.auth.model.InvitationModel;
import systems.solririx.auth.repository.ActiveTokensRepo;
import systems.solririx.auth.repository.UserDataRepository;
import systems.solririx.auth.role_validator.TokenProvider;
import systems.solririx.auth.service.AuthScopeService;
import systems.solririx.auth.service.ChangePasswordServiceImpl;
import systems.solririx.auth.service.InvitationService;
import systems.solririx.auth.service.LoginPasswordService;
import systems.solririx.auth.service.ProfilePageService;
import systems.solririx.auth.service.RefreshTokenService;
import systems.solririx.auth.service.UserInScopeService;
import systems.solririx.shared.auth_client.SecurityUtils;
import systems.solririx.shared.auth_client.form.UserTokenDTO;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.config.WebContext.LocalWebContext;
import systems.solririx.shared.controller.forms.ValidateForm;
import systems.solririx.shared.exceptions.AuthorizationFailedException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.exceptions.StandardException;
import systems.solririx.shared.exceptions.ValidationFailedException;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.servers.providers.ServerTypeProvider;
import systems.solririx.shared.servers.repository.ServerConfigRepo;

@RequiredArgsConstructor
@Slf4j
public class DefaultAuthorizationDelegator implements AuthorizationDelegator {
    /**
     * Compared against the AUTH_TYPE request header, and used as the token type when logging out.
     */
    public static final String AUTH_TYPE_DEFAULT = "DEFAULT";

    /**
     * The user check in step 2 runs before any token is issued; an unknown login fails with
     * ItemNotFoundException before the scope is looked up.
     */
    @Override
    public AuthorizeResponse authorize(HttpServletRequest request, LoginPassword loginPassword, LocalWebContext context, boolean isRefresh) {
        //get user by login
        UserData user = context.getBean(ProfilePageService.class).findByLogin(loginPassword.getLogin())
                .orElseThrow(() -> ItemNotFoundException.fromId(loginPassword.getLogin()));
        //Step 1. get scope
        ScopeModel scope = context.getBean(AuthScopeService.class).getScopeFromRequest(request, user.getId(), false);
        //Step2. Check, if user is blocked
        context.getBean(ProfilePageService.class).checkVerifiedUser(user, scope);
        //Step 3. Authorize
        UserTokenDTO res = new SimpleTokenAuthorization().authorize(loginPassword, context, scope, isRefresh);
        //if response is null, we throw authorization exception
        if (res == null) {
            log.debug("Authorization failed. We throw authorization exception");
            // invokeAuthError always throws, so the return below is reached only with a non-null
            // result.
            invokeAuthError(loginPassword);
        }
        return AuthorizeResponse.of(res, false);
    }

    /**
     * Only users that are not deleted are matched by id, so a refresh token of a deleted user ends
     * in ItemNotFoundException. Because the final call goes through authorize, the user check runs
     * again on every refresh.
     */
    @Override
    public AuthorizeResponse refreshToken(HttpServletRequest request, String token, LocalWebContext context) {
        //find refresh token by its value
        RefreshToken refreshToken = context.getBean(RefreshTokenService.class).findByToken(token);
        //find existing user
        ProfilePageService profilePageService = context.getBean(ProfilePageService.class);
        UserData user = profilePageService
                .filteredFirst(profilePageService.getFilterImpl().eq("id", refreshToken.getUserDataId()).and(profilePageService.getNotDeletedQuery()))
                .orElseThrow(() -> ItemNotFoundException.fromId(refreshToken.getUserDataId()));
        //Step 1. get scope
        ScopeModel scope = context.getBean(AuthScopeService.class).getScopeFromRequest(request, user.getId(), false);
        //Step2. Check refresh token
        context.getBean(RefreshTokenService.class).validateRefreshToken(refreshToken, scope);
        //find login password by user login
        LoginPassword loginPassword = context.getBean(LoginPasswordService.class)
                .findUserByLogin(user.getLogin())
                .orElseThrow(() -> ItemNotFoundException.fromId("Login Password not found: " + user.getLogin()));
        //Step3. authorize
        return authorize(request, loginPassword, context, true);
    }

    private void invokeAuthError(LoginPassword loginPassword) {
        throw new AuthorizationFailedException(loginPassword.getLogin());
    }

    /**
     * Example: with no AUTH_TYPE header, or with "DEFAULT", the check continues; with "LDAP" it
     * returns false. If an active LDAP server config exists, the method throws instead of
     * returning false, so default login is refused outright.
     */
    @Override
    public boolean shouldAuthorize(HttpServletRequest request, LocalWebContext context) {
        if (request.getHeader("AUTH_TYPE") != null && !AUTH_TYPE_DEFAULT.equals(request.getHeader("AUTH_TYPE"))) {
            log.debug("Header AUTH-TYPE declares not to use DefaultAuthorizationDelegator");
            return false;
        }
        log.debug("Header AUTH-TYPE declares to use DefaultAuthorizationDelegator");
        // The filter is active == true AND type == LDAP; any single match is enough.
        Object activeServer = context.getBean(ServerConfigRepo.class)
                .filteredFirst(context.getDataFilterProvider().eq("active", true).and(context.getDataFilterProvider().eq("type", ServerTypeProvider.LDAP)))
                .orElse(null);
        if (activeServer != null) {
            throw new AuthorizationFailedException("LDAP CONFIG is active. Default authorization is not possible");
        }
        return true;
    }

    /**
     * The blocked flag is saved first, so later token checks see the new state. Tokens are then
     * removed one by one through TokenProvider.
     */
    @Override
    public boolean blockUser(boolean block, Long userDataId, LocalWebContext context) {
        UserDataRepository userDataRepository = context.getBean(UserDataRepository.class);
        UserData item = userDataRepository.findById(userDataId).orElseThrow(() -> ItemNotFoundException.fromId(userDataId));
        item.setBlocked(block);
        userDataRepository.save(item);
        //remove all tokens
        List<ActiveToken> activeTokens = context.getBean(ActiveTokensRepo.class)
                .findByUserDataIdAndActiveIsTrueAndDueGreaterThan(userDataId, new Date());
        // Only tokens that are still active and not yet expired are logged out, each in the scope
        // and under the type (DEFAULT, VIRTUAL, ...) it was issued for.
        for (ActiveToken token : activeTokens) {
            context.getBean(TokenProvider.class).removeAuthToken(token.getToken(), token.getType(), token.getScope());
        }
        return true;
    }

    /**
     * The DEFAULT type is always used here, whereas blockUser removes each token under its own
     * stored type.
     */
    @Override
    public boolean logout(String token, LocalWebContext context, ScopeModel scopeModel) {
        context.getBean(TokenProvider.class).removeAuthToken(token, AUTH_TYPE_DEFAULT, scopeModel);
        return true;
    }

    @SneakyThrows
    @Override
    public boolean register(RegistrationForm form, LocalWebContext context, ScopeModel scopeModel, Long invitationId) {
        try {
            //validate form
            validateForm(form, context, scopeModel, invitationId);
            //collect form data
            InvitationModel invitationModel = null;
            // A null, zero or negative id means registration without an invitation.
            if (invitationId != null && invitationId > 0L) {
                invitationModel = context.getBean(InvitationService.class).findByIdOrThrow(invitationId);
                context.getBean(InvitationService.class).accept(invitationModel);
            }
            LoginPasswordService service = context.getBean(LoginPasswordService.class);
            // Records are looked up by email, which is the login. An existing login keeps its
            // stored password, and the form password is not applied.
            LoginPassword newLoginPassword = getOrSavePassword(form, context);
            UserData userData = getOrSaveUser(form, context);
            // With an invitation, scope membership comes from the invitation. Otherwise the user
            // joins the given scope and roles are saved for that scope.
            if (Objects.nonNull(invitationModel)) {
                context.getBean(InvitationService.class).addUserToScope(invitationModel);
            } else {
                context.getBean(UserInScopeService.class).generateAndSave(userData, scopeModel);
                service.saveUserRoles(newLoginPassword, scopeModel);
            }
            return true;
        } catch (ValidationFailedException | StandardException ve) {
            throw ve;
        } catch (Exception x) {
            log.error("error on save user data " + form.getEmail(), x);
            throw new AccessException("Cannot register", x);
        }
    }

    /**
     * A protected hook for subclasses. The lambda implements ValidateForm by returning the current
     * context, and the form is then validated against LoginPasswordService.
     */
    protected void validateForm(RegistrationForm form, LocalWebContext context, ScopeModel scopeModel, Long invitationId) {
        ((ValidateForm<RegistrationForm>) () -> context).validate(form, false, LoginPasswordService.class);
    }

    @SneakyThrows
    @Override
    public void validate(UserTokenDTO dto, LocalWebContext context) {
        // DTO validation runs before the blocked check, so an invalid DTO fails first.
        dto.validate(context);
        // The identity comparison is true only for the canonical Boolean.TRUE instance; a null
        // value counts as not blocked.
        if (dto.getUserData().getBlocked() == Boolean.TRUE) {
            throw new UserIsBlockedException("User is blocked");
        }
        return;
    }

    @Override
    public boolean changePassword(HttpServletRequest req, LocalWebContext context, ChangePasswordForm changePasswordForm, ScopeModel scopeModel) {
        //new password must match its repetition
        if (!Objects.equals(changePasswordForm.getPassword(), changePasswordForm.getRepeatPassword())) {
            // The message is a translation key, not a login.
            throw new AuthorizationFailedException("global.exceptions.incorrect_password");
        }
        //verify old password
        LoginPassword lp = new LoginPassword();
        lp.setPassword(changePasswordForm.getCurrentPassword());
        // The login is taken from the authenticated user rather than the form, so only the
        // caller's own password can be changed.
        lp.setLogin(context.getBean(SecurityUtils.class).get().getUserData().getLogin());
        lp.setTwoFactorCode(changePasswordForm.getTwoFactorCode());
        // The current password and two-factor code are checked by a full authorize call. Any
        // failure is replaced with AuthorizationFailedException carrying the login, which hides
        // the cause.
        try {
            authorize(req, lp, context, false);
        } catch (Exception e) {
            throw new AuthorizationFailedException(lp.getLogin());
        }
        //update old password with new one
        lp.setPassword(changePasswordForm.getPassword());
        context.getBean(ChangePasswordServiceImpl.class).changePassword(lp);
        return true;
    }

    @Override
    public String forgetPassword(HttpServletRequest req, LocalWebContext context, String login) {
        return context.getBean(AuthenticationService.class).restore(login, context);
    }

    /**
     * Returns the stored credentials when the email already exists as a login; otherwise it saves
     * new ones with the email as login.
     */
    private LoginPassword getOrSavePassword(RegistrationForm form, WebContext.LocalWebContext context) {
        LoginPasswordService service = context.getBean(LoginPasswordService.class);
        Optional<LoginPassword> loginPassword = service.findUserByLogin(form.getEmail());
        if (loginPassword.isPresent()) {
            return loginPassword.get();
        }
        LoginPassword newLoginPassword = new LoginPassword();
        newLoginPassword.setLogin(form.getEmail());
        newLoginPassword.setPassword(form.getPassword());
        return service.save(newLoginPassword);
    }

    /**
     * A newly created user also gets its own generated scope; an existing user found by email is
     * returned unchanged.
     */
    private UserData getOrSaveUser(RegistrationForm form, WebContext.LocalWebContext context) {
        Optional<UserData> user = context.getBean(ProfilePageService.class).findByEmail(form.getEmail());
        if (user.isPresent()) {
            return user.get();
        }
        UserData userData = context.getBean(LoginPasswordService.class).saveUserData(form);
        context.getBean(AuthScopeService.class).generateAndSaveUserScope(userData);
        return userData;
    }

}
