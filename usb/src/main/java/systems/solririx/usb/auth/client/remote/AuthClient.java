/*
 * Obtains authentication tokens from a remote auth server over REST and installs them as the
 * current Spring Security authentication. login() signs in the configured server account through
 * the virtual-user endpoint, while login(user, password, code) posts end-user credentials with a
 * two-factor code to the login endpoint. Both paths first return any existing non-anonymous
 * authentication from SecurityContextHolder, so a second call in the same security context makes
 * no request. A 403, whether it comes back as a status or is thrown as
 * HttpClientErrorException.Forbidden, becomes AccessDeniedException; an empty body becomes a
 * RuntimeException whose message ClientAuthController inspects.
 */
package systems.solririx.usb.auth.client.remote;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.exception.NeedAuthorizationException;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;

/**
 * Created only when global.auth.client.enabled is true. ClientAuthController takes it through its
 * constructor and is created under the same condition.
 */
@Service
@ConditionalOnExpression("${global.auth.client.enabled:false}")
public class AuthClient {


    private final RestTemplate restTemplate;
    private final WebContext context;
    /**
     * Credentials of the server account used by login(); both default to empty when the properties
     * are absent.
     */
    @Value("${servers.central.user:}")
    private String serverLogin;
    @Value("${servers.central.password:}")
    private String serverPassword;
    /**
     * Default page paths used when the properties are unset; the getters below hand them out.
     */
    @Value("${pages.auth.register_link:/register/add}")
    private String registerLink;
    @Value("${pages.auth.restore_link:/auth/profile/restore}")
    private String restoreLink;

    /**
     * Unlike the fields above it has no default value, so the property must be supplied.
     */
    @Value("${servers.auth.path}")
    private String authPath;

    public AuthClient(RestTemplate restTemplate, WebContext context) {
        this.restTemplate = restTemplate;
        this.context = context;
    }

    /**
     * Signs in with the configured server account rather than a user's own credentials; a missing
     * result is reported as a wrong login or password.
     */
    public String login() {
            UserTokenDTO res = getVirtualToken(serverLogin, serverPassword);
            if (res == null) {
                throw new AccessDeniedException("User login password is incorrect");
            }
            return res.getToken();
    }

    /**
     * Signs in an end user and returns the token string that ClientAuthController checks for null.
     */
    public String login(String userName, String userPassword, String authCode) {
        UserTokenDTO res = getToken(userName, userPassword, authCode);
        if (res == null) {
                throw new NeedAuthorizationException();
        }
        return res.getToken();
    }

    private UserTokenDTO getVirtualToken(String login, String password) {
        try {
            // Reuses an existing login; the cast expects any non-anonymous authentication in the
            // context to be a UserTokenDTO.
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if (auth != null && !(auth instanceof AnonymousAuthenticationToken)) {
                return (UserTokenDTO) auth;
            }
            LoginPassword param = new LoginPassword();
            param.setPassword(password);
            param.setLogin(login);
            final ResponseEntity<UserTokenDTO> res = restTemplate.postForEntity(authPath + "/authorize_virtual_user", param, UserTokenDTO.class);
            // If the injected template hands back a 403 instead of throwing, this check maps it;
            // if it throws, the Forbidden catch below gives the same AccessDeniedException.
            if (res.getStatusCode() == HttpStatus.FORBIDDEN) {
                throw new AccessDeniedException("User login password is incorrect");
            }
            if (res.getBody() == null) {
                throw new RuntimeException("not able to get ->  result status: " + res.getStatusCode());
            }
            // Storing the token makes it the current authentication, which the early return above
            // picks up on later calls.
            SecurityContextHolder.getContext().setAuthentication(res.getBody());
            return res.getBody();
        } catch (HttpClientErrorException.Forbidden e) {
            throw new AccessDeniedException("User login password is incorrect");
        }
    }

    /**
     * Same flow as getVirtualToken, but it calls the /login endpoint and adds the two-factor code
     * to the request.
     */
    private UserTokenDTO getToken(String login, String password, String authCode) {
        try {
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if (auth != null && !(auth instanceof AnonymousAuthenticationToken)) {
                return (UserTokenDTO) auth;
            }
            LoginPassword param = new LoginPassword();
            param.setPassword(password);
            param.setLogin(login);
            param.setTwoFactorCode(authCode);

            final ResponseEntity<UserTokenDTO> res = restTemplate.postForEntity(authPath + "/login", param, UserTokenDTO.class);
            if (res.getStatusCode() == HttpStatus.FORBIDDEN) {
                throw new AccessDeniedException("User login password is incorrect");
            }
            if (res.getBody() == null) {
                throw new RuntimeException("not able to get ->  result status: " + res.getStatusCode());
            }
            SecurityContextHolder.getContext().setAuthentication(res.getBody());
            return res.getBody();
        } catch (HttpClientErrorException.Forbidden e) {
            throw new AccessDeniedException("User login password is incorrect");
        }
    }

    public String getRegisterLink() {
        return registerLink;
    }

    public String getRestoreLink() {
        return restoreLink;
    }

    public String getAuthPath() {
        return authPath;
    }
}
