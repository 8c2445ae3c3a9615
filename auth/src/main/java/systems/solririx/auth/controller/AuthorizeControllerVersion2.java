/*
 * Serves the authentication endpoints under /api/v3/auth: login, login and registration code
 * requests, registration, blocking, two-factor setup, logout, password change and recovery, email
 * verification and token refresh. Most endpoints pass the request to an AuthorizationDelegator
 * from a static name-keyed map, using the first one whose shouldAuthorize accepts the request; if
 * none accepts it, they throw AuthorizationInvalidDelegator listing the registered names. Password
 * recovery takes two calls in order: /password/forgot stores a verification token and mails a link
 * with login and token, then /password/send_temporary checks that token and login before
 * delegating. The two-factor and verification endpoints call services directly.
 */
package systems.solririx.auth.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.config.AuthorizationDelegator;
import systems.solririx.auth.config.AuthorizeResponse;
import systems.solririx.auth.delegations.ldap.LdapAuthorization;
import systems.solririx.auth.delegations.phone.PhoneAuthorizationDelegator;
import systems.solririx.auth.delegations.simple.DefaultAuthorizationDelegator;
import systems.solririx.auth.delegations.virtual.VirtualUserAuthorizationDelegator;
import systems.solririx.auth.entity.RefreshToken;
import systems.solririx.auth.exception.AuthorizationInvalidDelegator;
import systems.solririx.auth.exception.ChangePasswordException;
import systems.solririx.auth.exception.InvalidAuthenticatorCodeException;
import systems.solririx.auth.exception.InvalidPhoneNumberException;
import systems.solririx.auth.exception.LogoutException;
import systems.solririx.auth.exception.ScopeException;
import systems.solririx.auth.exception.VerificationException;
import systems.solririx.auth.form.ChangePasswordForm;
import systems.solririx.auth.form.RegistrationForm;
import systems.solririx.auth.mail.MailSender;
import systems.solririx.auth.model.VerificationTokenModel;
import systems.solririx.auth.repository.UserDataRepository;
import systems.solririx.auth.responses.Auth2FactorEnabled;
import systems.solririx.auth.service.AuthScopeService;
import systems.solririx.auth.service.LoginPasswordService;
import systems.solririx.auth.service.ProfilePageService;
import systems.solririx.auth.service.UserInScopeService;
import systems.solririx.auth.service.UserServiceImpl;
import systems.solririx.auth.service.VerificationTokenService;
import systems.solririx.shared.annotations.security.WithRole;
import systems.solririx.shared.auth_client.SecurityUtils;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.AuthorizationNotFoundException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.utils.ApplicationContext;

@RestController
@CrossOrigin(origins = "*")
@RequestMapping("/api/v3/auth")
public class AuthorizeControllerVersion2 extends ApplicationContext {


    /**
     * Static state shared by every controller instance. Because this is a HashMap, the loop order
     * in each endpoint is not registration order, so if two delegators accept the same request,
     * which one runs depends on the key hashes. Keys are case-sensitive: "phone" and "PHONE" would
     * be separate entries.
     */
    private final static Map<String, AuthorizationDelegator> delegatorMap = new HashMap<>();

    static {
        // Runs once when the class loads, before any request. The delegators are created with new
        // rather than taken from the Spring context.
        registerAuthorizationDelegator("DEFAULT", new DefaultAuthorizationDelegator());
        registerAuthorizationDelegator("VIRTUAL", new VirtualUserAuthorizationDelegator());
        registerAuthorizationDelegator("LDAP", new LdapAuthorization());
        registerAuthorizationDelegator("phone", new PhoneAuthorizationDelegator());
    }

    /**
     * The WebContext goes to the superclass; every getContext() and getBean(...) call in this
     * controller reaches beans through it.
     */
    public AuthorizeControllerVersion2(WebContext context) {
        super(context);
    }

    /**
     * A name that is already registered replaces the old delegator. Because the map is static, the
     * change applies to every instance and to later requests.
     */
    public static void registerAuthorizationDelegator(String name, AuthorizationDelegator delegator) {
        delegatorMap.put(name, delegator);
    }


    @PostMapping(value = "/login", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    AuthorizeResponse login(HttpServletRequest req, @RequestBody LoginPassword loginPassword) {
        // Stops at the first delegator that accepts the request and returns its response
        // unchanged.
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                return delegator.authorize(req, loginPassword, getContext(), false);
            }
        }
        // Reached only when no delegator accepted the request. The message quotes the request's
        // AUTH_TYPE header and the registered names, which lets a client see what it sent and what
        // is available.
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE")
                + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }


    @PostMapping(value = "/request_login/{login}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    AuthorizeResponse requestLogin(HttpServletRequest req, @PathVariable String login) {
        // The path value must look like a phone number before any delegator is asked, so a
        // non-phone login is rejected here whichever delegator would have handled it.
        validatePhone(login);
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                delegator.requestAuthorization(req, getContext(), login);
                // The delegator's own result is not passed back. Success is reported whenever
                // requestAuthorization returns without throwing.
                AuthorizeResponse res = new AuthorizeResponse();
                res.setSuccess(true);
                return res;
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE")
                + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }


    @PostMapping(value = "/request_registration/{login}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    AuthorizeResponse requestRegistration(HttpServletRequest req, @PathVariable String login) {
        validatePhone(login);
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                delegator.requestRegistration(req, getContext(), login);
                AuthorizeResponse res = new AuthorizeResponse();
                res.setSuccess(true);
                return res;
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE")
                + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }


    @PostMapping(value = "/code/resend/{login}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    AuthorizeResponse resendCode(HttpServletRequest req, @PathVariable String login, @RequestParam String type) {
        validatePhone(login);
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                // The type query parameter is handed to the delegator unchanged; this controller
                // does not check it.
                delegator.resendCode(req, getContext(), login, type);
                AuthorizeResponse res = new AuthorizeResponse();
                res.setSuccess(true);
                return res;
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE")
                + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }



    @PostMapping(value = "/register", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public Boolean register(HttpServletRequest req, @RequestBody RegistrationForm registrationForm,
                            @RequestParam(required = false) Long invitationId) {
        // The scope comes from the request alone, with no user id. checkRegistrationAllowed runs
        // before any delegator, so a scope that refuses registration stops the call here.
        ScopeModel scope = getBean(AuthScopeService.class).getScopeFromRequest(req, null, true);
        getBean(AuthScopeService.class).checkRegistrationAllowed(scope);
        // The scope is written into the form and also passed separately to register. invitationId
        // is optional and reaches the delegator as null when absent.
        registrationForm.setScope(scope);
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                return delegator.register(registrationForm, getContext(), scope, invitationId);
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE")
                + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }

    @WithRole("ROLE_ADMIN")
    @PostMapping("/block/{user}")
    public boolean blockUser(HttpServletRequest req, @PathVariable("user") Long user) {
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                // The first argument is always true, so this endpoint can only block a user and
                // never unblock one.
                return delegator.blockUser(true, user, getContext());
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE")
                + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }

    @GetMapping("/2factCode")
    public Auth2FactorEnabled get2FactCode() {
        return getBean(UserServiceImpl.class).get2factorBarCodeForUser(getBean(LoginPasswordService.class));
    }

    @PostMapping("/2factCode")
    public Auth2FactorEnabled set2FactEnabled(@RequestBody Auth2FactorEnabled request) {
        UserServiceImpl userService = getBean(UserServiceImpl.class);
        // Loads the login record of the authenticated user. If it is missing,
        // ItemNotFoundException is thrown with an empty id.
        LoginPassword lp = getBean(LoginPasswordService.class).findUserByLogin(getBean(SecurityUtils.class).getLogin())
                .orElseThrow(() -> ItemNotFoundException.fromId(""));

        // Only enabling needs proof: the submitted code must equal the current TOTP code, ignoring
        // case (for example "ab12cd" matches "AB12CD"). Disabling is saved without any code, and a
        // null TOTP code always fails.
        if (request.getEnabled()) {
            String code = userService.getTOTPCode(lp);
            if (code == null || !code.equalsIgnoreCase(request.getCode())) {
                throw new InvalidAuthenticatorCodeException("global.exceptions.invalid_code");
            }
        }
        Auth2FactorEnabled res = new Auth2FactorEnabled();
        // The response carries the secret stored on the login record, not the code the client
        // submitted.
        res.setCode(lp.getTwoFactorCode());
        res.setEnabled(request.getEnabled());
        lp.setTwoFactor(request.getEnabled());
        getBean(LoginPasswordService.class).getRepository().save(lp);
        res.setEnabled(request.getEnabled());
        return res;
    }

    @PostMapping("/logout")
    public String logout(HttpServletRequest req) {
        ScopeModel scope = getBean(AuthScopeService.class).getScopeFromRequest(req, getCurrentUser(), false);
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                try {
                    // The token comes from the current security context. An
                    // AuthorizationNotFoundException from that lookup or from the delegator
                    // becomes a LogoutException. The delegator's result is returned as text.
                    return String.valueOf(delegator.logout(getBean(SecurityUtils.class).get().getToken(), getContext(), scope));
                } catch (AuthorizationNotFoundException exception) {
                    throw new LogoutException("No token on request. cannot logout");
                }
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE")
                + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }

    @PostMapping("/password/reset")
    public String changePassword(HttpServletRequest req, @RequestBody ChangePasswordForm form) {
        ScopeModel scope = getBean(AuthScopeService.class).getScopeFromRequest(req, getCurrentUser(), false);
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                try {
                    return String.valueOf(delegator.changePassword(req, getContext(), form, scope));
                } catch (AuthorizationNotFoundException exception) {
                    // The error carries the current user's email so the client can say which
                    // account cannot change its password this way.
                    throw new ChangePasswordException("global.change_password.not_possible.wrong_auth",
                            getContext().getBean(SecurityUtils.class).get().getUserData().getEmail()
                    );
                }
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE")
                + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }

    @PostMapping("/password/forgot/{login}")
    public void forgot(@PathVariable("login") String login) {
        // An unknown login fails with ItemNotFoundException before any token is created or mail is
        // sent.
        UserData userData = getContext().getBean(ProfilePageService.class)
                .findByLogin(login).orElseThrow(() -> ItemNotFoundException.fromId(login));

        // The token is stored before the mail is built, so the link always refers to a token that
        // send_temporary can later look up.
        VerificationTokenModel verificationToken = getBean(VerificationTokenService.class).saveToken(userData, 30);
        generateForgotAndSendForgotMessage(userData, verificationToken);
    }

    @PostMapping("/password/send_temporary")
    public String resetPassword(HttpServletRequest req, @RequestParam("login") String login, @RequestParam("token") String token) {
        // Validation comes first, so an invalid token fails before it is matched to a user.
        getBean(VerificationTokenService.class).validateVerificationToken(token);
        // the token restores only the password of the user it was sent to
        if (!login.equals(getBean(VerificationTokenService.class).getByToken(token).getUserData().getLogin())) {
            // A token that belongs to another login is reported as not found, with the token as
            // the id, and nothing is restored.
            throw ItemNotFoundException.fromId(token);
        }
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                try {
                    String restore = String.valueOf(delegator.forgetPassword(req, getContext(), login));
                    // The token is deleted only after the delegator succeeds. If delegation
                    // throws, the token stays stored and the link can be used again.
                    getBean(VerificationTokenService.class).deleteToken(token);
                    return restore;
                } catch (AuthorizationNotFoundException exception) {
                    // An AuthorizationNotFoundException during restore is reported as a
                    // LogoutException with the message shown.
                    throw new LogoutException("No token on request. cannot logout");
                }
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE")
                + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }

    @PostMapping("/verification/verify_scope")
    public Boolean verify(@RequestParam("token") String token, @RequestParam("scope") String scopeName) {
        getBean(VerificationTokenService.class).validateVerificationToken(token);
        VerificationTokenModel tokenModel = getBean(VerificationTokenService.class).getByToken(token);

        UserData userData = tokenModel.getUserData();
        // A null verified flag counts as not verified, so only an explicit true is rejected as
        // already verified.
        if (Objects.nonNull(userData.getVerified()) && userData.getVerified()) {
            throw new VerificationException("global.exceptions.user_already_verified");
        }

        userData.setVerified(true);
        getBean(UserDataRepository.class).save(userData);
        // Instead of deleting the token, this sets its expiration date to the current time and
        // saves it. The send_temporary flow deletes its token instead.
        tokenModel.setExpirationDate(new Date());
        getBean(VerificationTokenService.class).save(tokenModel);
        return true;
    }

    @PostMapping("/verification/resend")
    public Boolean resendVerification(@RequestParam("email") String email, @RequestParam("scope") String scopeName) {
        // The email parameter is looked up as a login, so this works only for accounts whose login
        // is their email.
        UserData userData = getBean(ProfilePageService.class).findByLogin(email)
                .orElseThrow(() -> ItemNotFoundException.fromId(email));
        ScopeModel scope = getBean(AuthScopeService.class).findByName(scopeName, userData.getId(), false);
        // The user must already belong to the named scope; otherwise no email is sent and
        // ScopeException is thrown.
        if (!getBean(UserInScopeService.class).isRelationExist(userData, scope)) {
            throw new ScopeException("global.exception.user_not_in_scope");
        }
        // Active tokens are removed first, so links from earlier verification emails are cleared
        // before the new email goes out.
        getBean(VerificationTokenService.class).deleteActiveTokens(userData);
        getBean(UserInScopeService.class).sendVerificationEmail(scope, userData);
        return true;
    }

    /**
     * Builds the recovery link from the scope URL, the configured path and the query parameters.
     * For example, with scope URL U, the default path, login user1 and token T, the link is U +
     * "/forgot_password?login=user1&token=T". The scope is resolved from the current request and
     * the user's id.
     */
    private void generateForgotAndSendForgotMessage(UserData userData, VerificationTokenModel verificationToken) {
        ScopeModel scope = getBean(AuthScopeService.class)
                .getScopeFromRequest(getContext().getRequest(), userData.getId(), false);
        final String url = scope.getUrl() + getPasswordForgotPath()
                + "?login=" + userData.getLogin()
                + "&token=" + verificationToken.getToken();
        // The template is chosen by the user's preferred language, for example
        // "en/forgot_password.html". The mail subject is translated for the same language.
        String path = userData.getPreferredLanguage() + "/forgot_password.html";
        Map<String, String> templateParameters = new HashMap<>();
        templateParameters.put("passwordLink", url);
        String content = getBean(MailSender.class).processHtmlTemplate(path, templateParameters);
        String title = getContext().getMessageTranslation("email.forgot_password.title",
                userData.getPreferredLanguage());
        getBean(MailSender.class).sendMail(Collections.singletonList(userData.getEmail()), content, title);
    }

    @PostMapping(value = "/refresh", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    AuthorizeResponse refresh(HttpServletRequest req, @RequestBody RefreshToken refreshToken) {
        for (AuthorizationDelegator delegator : delegatorMap.values()) {
            if (delegator.shouldAuthorize(req, getContext())) {
                // Only the refresh token string from the body is handed on. Whether it is valid is
                // up to the delegator.
                return delegator.refreshToken(req, refreshToken.getRefreshToken(), getContext());
            }
        }
        throw new AuthorizationInvalidDelegator("auth type not supported : " + req.getHeader("AUTH_TYPE")
                + " supported types: " + Arrays.toString(delegatorMap.keySet().toArray()));
    }


    private String getBaseUrl() {
        return getContext().getEnv("app.settings.site.self.ui");
    }

    private String getPasswordForgotPath() {
        // Falls back to "/forgot_password" when the app.password.reset.path setting is absent.
        return getContext().getEnv("app.password.reset.path", "/forgot_password");
    }

    private void validatePhone(String phone) {
        // The pattern is compiled on every call. It accepts an optional + and 1 to 3 digits with
        // an optional space, then a three-digit area code with or without parentheses, then 3 and
        // 4 digits. Each gap may hold "-", " " or ".". So "+1 (555) 123-4567" and "5551234567"
        // match, while "555-1234" fails for lack of an area code.
        Pattern pattern = Pattern.compile(
                "^(\\+\\d{1,3}( )?)?((\\(\\d{3}\\))|\\d{3})[- .]?\\d{3}[- .]?\\d{4}$"
        );

        // String.valueOf turns a null login into the text "null", which fails the pattern, so null
        // raises InvalidPhoneNumberException rather than a NullPointerException.
        boolean matches = pattern.matcher(String.valueOf(phone)).matches();
        if (!matches) {
            throw new InvalidPhoneNumberException("invalid.phone.number.format");
        }

    }

}
