/*
 * Logs in against a remote auth server over HTTP and returns the token it issues. login() uses
 * this program's own central server credentials through a VIRTUAL login, while login(user,
 * password, code) forwards a user's credentials with a two-factor code. Both paths POST a
 * LoginPassword body to the servers.auth.path base plus /login, with an AUTH_SCOPE header read
 * from dennis.systems.security.scope.id. A 403 reply, whether returned or thrown, becomes
 * AccessDeniedException. The bean exists only when global.auth.client.enabled evaluates to true,
 * and that setting defaults to false.
 */
package systems.solririx.auth.client.remote;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.config.AuthorizeResponse;
import systems.solririx.auth.exception.NeedAuthorizationException;
import systems.solririx.auth.role_validator.entity.UserTokenDTO;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.AccessDeniedException;

@Service
@ConditionalOnExpression("${global.auth.client.enabled:false}")
public class AuthClient {

    private final RestTemplate restTemplate;
    private final WebContext context;

    public AuthClient(RestTemplate restTemplate, WebContext context) {
        this.restTemplate = restTemplate;
        this.context = context;
    }

    /**
     * Returns the token for the server's own account; a response whose dto field is null raises
     * AccessDeniedException, and any other error is passed on unchanged.
     */
    public String login() {
        try {
            UserTokenDTO res = getVirtualToken(getServerLogin(), getServerPassword());
            if (res == null) throw new AccessDeniedException("User login password is incorrect");
            return res.getToken();
        } catch (Throwable ex) {

            throw ex;
        }
    }

    /**
     * Returns the token for a user's login; unlike login(), a null result here raises
     * NeedAuthorizationException rather than AccessDeniedException.
     */
    public String login(String userName, String userPassword, String authCode) {
        try {

            try {
                UserTokenDTO res = getToken(userName, userPassword, authCode);
                if (res == null) throw new NeedAuthorizationException();
                return res.getToken();
            } catch (Throwable ex) {

                throw ex;
            }
        } finally {

        }

    }


    /**
     * Posts with AUTH_TYPE VIRTUAL and takes the token DTO from the dto field of an
     * AuthorizeResponse wrapper, whereas getToken reads the DTO as the whole body.
     */
    public UserTokenDTO getVirtualToken(String login, String password) {
        try {
            LoginPassword param = new LoginPassword();
            param.setPassword(password);
            param.setLogin(login);
            HttpHeaders headers = new HttpHeaders();
            headers.set("AUTH_TYPE", "VIRTUAL");
            headers.set("AUTH_SCOPE", getScopeId());

            HttpEntity<LoginPassword> request = new HttpEntity<>(param, headers);

            ResponseEntity<AuthorizeResponse> res = restTemplate.postForEntity(getAuthPath() + "/login", request, AuthorizeResponse.class);
            // RestTemplate's default error handler throws HttpClientErrorException.Forbidden for a
            // 403, and the catch below handles that; this check covers a handler that returns the
            // response instead.
            if (res.getStatusCode() == HttpStatus.FORBIDDEN)
                throw new AccessDeniedException("User login password is incorrect");
            // An empty body raises a RuntimeException whose message contains "not able", which
            // ClientAuthController maps to user_not_found.
            if (res.getBody() == null)
                throw new RuntimeException("not able to get ->  result status: " + res.getStatusCode());
            return res.getBody().getDto();

        } catch (HttpClientErrorException.Forbidden e) {
            throw new AccessDeniedException("User login password is incorrect");
        }
    }

    /**
     * The same /login call with the scope header but not AUTH_TYPE, carrying the two-factor code and
     * reading the token DTO straight from the body.
     */
    private UserTokenDTO getToken(String login, String password, String authCode) {
        try {

            try {
                LoginPassword param = new LoginPassword();
                param.setPassword(password);
                param.setLogin(login);
                // On a login request this field carries the one-time code the user typed in.
                param.setTwoFactorCode(authCode);
                // the login is to the scope this program's own pages use
                HttpHeaders headers = new HttpHeaders();
                headers.set("AUTH_SCOPE", getScopeId());
                ResponseEntity<UserTokenDTO> res = restTemplate.postForEntity(getAuthPath() + "/login", new HttpEntity<>(param, headers), UserTokenDTO.class);
                if (res.getStatusCode() == HttpStatus.FORBIDDEN)
                    throw new AccessDeniedException("User login password is incorrect");
                if (res.getBody() == null)
                    throw new RuntimeException("not able to get ->  result status: " + res.getStatusCode());
                return res.getBody();

            } catch (HttpClientErrorException.Forbidden e) {
                throw new AccessDeniedException("User login password is incorrect");
            }
        } finally {

        }

    }

    private String getServerLogin() {
        return context.getEnv("servers.central.user");
    }

    private String getServerPassword() {
        return context.getEnv("servers.central.password");
    }

    private String getRegisterLink() {
        return context.getEnv("pages.auth.register_link", "/register/add");
    }

    private String getRestoreLink() {
        return context.getEnv("pages.auth.restore_link", "/auth/profile/restore");
    }

    private String getAuthPath() {
        // Base address of the auth server; both login calls append /login to it directly, so a
        // base of /auth posts to /auth/login.
        return context.getEnv("servers.auth.path");
    }

    private String getScopeId() {
        return context.getEnv("dennis.systems.security.scope.id").toString();
    }
}
