/*
 * Declares the contract an authorization backend implements: login, token refresh, logout,
 * registration, token validation, password change and reset, and user blocking. Every operation
 * receives a WebContext.LocalWebContext, and logout, registration and password change also take a
 * ScopeModel, so implementations can act per scope. Three pre-check hooks have default bodies that
 * return true, so an implementation overrides them only when it needs to refuse a request.
 */
package systems.solririx.auth.config;

import jakarta.servlet.http.HttpServletRequest;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.form.ChangePasswordForm;
import systems.solririx.auth.form.RegistrationForm;
import systems.solririx.shared.auth_client.form.UserTokenDTO;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.scopes.model.ScopeModel;

public interface AuthorizationDelegator {

    /**
     * Header name constants shared with implementations; no code in this interface reads them.
     */
    String AUTH_TYPE_HEADER = "AUTH_TYPE";
    String AUTH_SCOPE_HEADER = "AUTH_SCOPE";

    AuthorizeResponse authorize(HttpServletRequest request, LoginPassword loginPassword, WebContext.LocalWebContext context, boolean virtual);

    AuthorizeResponse refreshToken(HttpServletRequest request, String refreshToken, WebContext.LocalWebContext context);

    boolean shouldAuthorize(HttpServletRequest request, WebContext.LocalWebContext context);
    boolean blockUser(boolean block, Long userId, WebContext.LocalWebContext context);

    boolean logout(String token, WebContext.LocalWebContext context, ScopeModel scopeModel);

    boolean register(RegistrationForm registrationForm, WebContext.LocalWebContext context, ScopeModel scopeModel, Long demoScopeId);

    void validate(UserTokenDTO token, WebContext.LocalWebContext context);

    boolean changePassword(HttpServletRequest request, WebContext.LocalWebContext context, ChangePasswordForm changePasswordForm, ScopeModel scope);

    String forgetPassword(HttpServletRequest request, WebContext.LocalWebContext context, String username);

    /**
     * Default allows every authorization request; overriding it is the way to add a gate before
     * login.
     */
    default boolean requestAuthorization(HttpServletRequest req, WebContext.LocalWebContext context, String user){
        return true;
    }

    default boolean requestRegistration(HttpServletRequest req, WebContext.LocalWebContext context, String user){
        return true;
    }
    /**
     * Like the other hooks, it accepts any type value and always returns true unless overridden.
     */
    default boolean resendCode(HttpServletRequest req, WebContext.LocalWebContext context, String user, String type){
        return true;
    }
}
