/*
 * Keeps a single authorized flag on the bean and forwards logins to UserServiceImpl, first
 * clearing the flag when an earlier login set it. That service is looked up from the WebContext at
 * each call rather than injected. getToken reads the Authorization and AUTH_SCOPE headers. When
 * the Authorization header is absent it falls back to get(), which always throws
 * NeedAuthorizationException, so a missing header ends in AuthorizationNotFoundException.
 */
package systems.solririx.auth.client.utils;

import jakarta.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.exception.NeedAuthorizationException;
import systems.solririx.auth.repository.UserDataRepository;
import systems.solririx.auth.service.UserServiceImpl;
import systems.solririx.auth.util.PasswordService;
import systems.solririx.shared.auth_client.form.UserTokenDTO;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.entity.TokenData;
import systems.solririx.shared.exceptions.AuthorizationNotFoundException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.utils.Supplier;

@Service
public class AuthenticationService {
    private final static Logger log = LoggerFactory.getLogger(AuthenticationService.class);
    public final static String AUTHORIZATION_HEADER = "Authorization";

    /**
     * One flag for the whole bean, not one per user; the two authorize methods set it and logout
     * clears it.
     */
    private boolean authorized = false;

    private final WebContext context;

    public AuthenticationService(WebContext context) {
        this.context = context;

    }

    public UserTokenDTO authorize(LoginPassword loginPassword, ScopeModel scope) {
        if (authorized) {
            logout();
        }
        var res = context.getBean(UserServiceImpl.class).authorize(loginPassword, scope);
        // Set only after UserServiceImpl returns; if that call throws, the flag stays false.
        authorized = true;
        return res;
    }

    public UserTokenDTO authorizeVirtual(LoginPassword loginPassword, ScopeModel scope) {
        if (authorized) {
            logout();
        }
        var res = context.getBean(UserServiceImpl.class).authorizeVirtual(loginPassword, scope);
        authorized = true;
        return res;
    }


    /**
     * Only flips the flag, and returns false when nothing was authorized.
     */
    public boolean logout() {
        try {
            if (!authorized) {
                return false;
            }
            authorized = false;
            return true;
        } catch (Exception e) {
            log.error("Something wrong goes with logout: ", e);
            return false;
        }
    }

    boolean isAuthorized() {
        return authorized;
    }

    public UserTokenDTO get() throws NeedAuthorizationException {
        throw new NeedAuthorizationException();
    }

    /**
     * method retrieves token from header request.
     */
    public TokenData getToken(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        var token = request.getHeader(AUTHORIZATION_HEADER);
        var tokenScope = request.getHeader("AUTH_SCOPE");
        if (token == null) {
            token = get(obj -> new AuthorizationNotFoundException("Expected token, instead no token")).getToken();
        }
        // Example: "Bearer abc " becomes "abc". The scope is null when the AUTH_SCOPE header is
        // absent.
        token = token.replace("Bearer ", "").trim();
        return new TokenData(tokenScope, token);
    }

    @SneakyThrows
    private UserTokenDTO get(Supplier<? extends Exception> exceptionSupplier) {
        try {
            return get();
        } catch (NeedAuthorizationException e) {
            // The supplier receives the caught exception, and its result is thrown; SneakyThrows
            // lets a checked exception escape undeclared.
            throw exceptionSupplier.onNull(e);
        }
    }

    @SneakyThrows
    public String restore(String login, WebContext.LocalWebContext context) {
        // Beans come from the passed local context, not from the field. An unknown login throws
        // ItemNotFoundException built from the login; otherwise the result of
        // PasswordService.reset is returned.
        UserDataRepository userRepo = context.getBean(UserDataRepository.class);
        var passwordService = context.getBean(PasswordService.class);
        return passwordService.reset(userRepo.findByLogin(login).orElseThrow(() -> ItemNotFoundException.fromId(login)));
    }

    /**
     * method to check is user has role.
     *
     * @param role
     * @return true if user has role otherwise false.
     */
    @SneakyThrows
    public boolean hasRole(String role) {
        return get().getRoleList().contains(role);
    }
}
