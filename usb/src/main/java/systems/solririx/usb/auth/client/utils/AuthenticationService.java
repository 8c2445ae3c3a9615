/*
 * Keeps the current user's authentication in Spring's SecurityContextHolder and answers questions
 * about it. authorize and authorizeVirtual first clear any stored UserTokenDTO. They then hand the
 * credential check to a UserServiceImpl bean looked up through WebContext, and store the returned
 * token as the context authentication; logout removes it. get, isAdmin, hasRole and getToken all
 * read back that stored authentication, so they see a user only after a successful authorize in
 * the same security context.
 */
package systems.solririx.usb.auth.client.utils;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

import systems.solririx.shared.Supplier;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.AuthorizationNotFoundException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.exception.NeedAuthorizationException;
import systems.solririx.usb.auth.repository.UserDataRepository;
import systems.solririx.usb.auth.role_validator.entity.UserRole;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;
import systems.solririx.usb.auth.service.UserServiceImpl;
import systems.solririx.usb.auth.util.PasswordService;

@Service
public class AuthenticationService {
    private static final Logger log = LoggerFactory.getLogger(AuthenticationService.class);

    public static final String AUTHORIZATION_HEADER = "Authorization";
    /**
     * Source for bean lookups; UserServiceImpl is fetched on each authorize call rather than
     * injected.
     */
    private final WebContext context;


    public AuthenticationService(WebContext context) {
        this.context = context;
    }

    public UserTokenDTO authorize(LoginPassword loginPassword) {
        // The previous user is logged out first, so if the delegate throws, the context is left
        // empty rather than still holding the old user.
        if (isAuthorized()) logout();
        final UserTokenDTO res = context.getBean(UserServiceImpl.class).authorize(loginPassword);
        SecurityContextHolder.getContext().setAuthentication(res);
        return res;
    }

    public UserTokenDTO authorizeVirtual(LoginPassword loginPassword) {
        if (isAuthorized()) logout();
        final UserTokenDTO res = context.getBean(UserServiceImpl.class).authorizeVirtual(loginPassword);
        SecurityContextHolder.getContext().setAuthentication(res);
        return res;
    }

    public boolean logout() {
        try {
            // Returns true only when a UserTokenDTO was present and got cleared; an Authentication
            // of another type counts as not logged in and is left in place.
            if (!isAuthorized()) return false;
            SecurityContextHolder.getContext().setAuthentication(null);
            return true;
        } catch (Exception e) {
            log.error("Something wrong goes with logout: ", e);
            return false;
        }
    }


    boolean isAuthorized() {
        return SecurityContextHolder.getContext().getAuthentication() instanceof UserTokenDTO;
    }


    public UserTokenDTO get() throws NeedAuthorizationException {
        final Authentication res = SecurityContextHolder.getContext().getAuthentication();
        // An empty context and any Authentication that is not a UserTokenDTO both raise
        // NeedAuthorizationException.
        if (!(res instanceof UserTokenDTO)) throw new NeedAuthorizationException();
        return (UserTokenDTO) res;

    }

    public boolean isAdmin() {
        // Any exception while reading the token, including a missing login, is swallowed, so
        // callers get false instead of an error.
        try {
            List<UserRole> auth = get().getRoleList();
            for (UserRole r : auth) {
                // Exact, case-sensitive match on the role name.
                if (r.getRole().equals("ROLE_ADMIN")) return true;
            }
        } catch (Exception e) {
        }
        // Annonymous is not admin
        return false;
    }

    public String getToken(HttpServletRequest request) {
        if (request == null) return null;
        String token = request.getHeader(AUTHORIZATION_HEADER);
        // Without a header, the token of the context authentication is used; with neither,
        // AuthorizationNotFoundException is thrown.
        if (token == null) token = get(() -> new AuthorizationNotFoundException("Expected token, instead no token")).getToken();
        // Example: a header "Bearer abc " gives "abc".
        return token.replace("Bearer ", "").trim();
    }

    @SneakyThrows
    private UserTokenDTO get(Supplier<? extends Exception> exceptionSupplier) {
        try {
            return get();
        } catch (NeedAuthorizationException e) {
            throw exceptionSupplier.onNull();
        }
    }

    public String restore(String login, WebContext.LocalWebContext context) {
        // Uses the context parameter, not the field. An unknown login throws ItemNotFoundException
        // carrying the login; otherwise the result of PasswordService.reset is returned.
        UserDataRepository userRepo = context.getBean(UserDataRepository.class);
        PasswordService passwordService = context.getBean(PasswordService.class);
        return passwordService.reset(userRepo.findByLogin(login).orElseThrow(() -> new ItemNotFoundException(login)));
    }

    @SneakyThrows
    public boolean hasRole(String role) {
        // Exact, case-sensitive match on role names; unlike isAdmin, an unauthenticated caller
        // gets the NeedAuthorizationException.
        return get().getRoleList().stream().map(UserRole::getRole).collect(Collectors.toList()).contains(role);
    }
}
