package systems.solririx.shared.auth_client;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

import systems.solririx.shared.auth_client.client.TokenProviderClient;
import systems.solririx.shared.auth_client.form.UserTokenDTO;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.exceptions.AuthorizationFailedException;
import systems.solririx.shared.exceptions.AuthorizationNotFoundException;

/**
 * The caller of the current request as its token tells: the "Authorization: Bearer" token of the
 * scope in AUTH_SCOPE, checked by the TokenProviderClient. A bean of its own name, next to the
 * program's ISecurityUtils (auth: client.utils.SecurityUtils).
 */
@Component("authClientSecurityUtils")
public class SecurityUtils {
    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String SCOPE_HEADER = "AUTH_SCOPE";

    private final WebContext context;
    private final TokenProviderClient provider;

    public SecurityUtils(WebContext context, TokenProviderClient provider) {
        this.context = context;
        this.provider = provider;
    }

    /**
     * The checked token of the request; AuthorizationNotFoundException when there is none,
     * AuthorizationFailedException when it does not verify or has expired.
     */
    public UserTokenDTO get() {
        HttpServletRequest request = context.getRequest();
        String header = request == null ? null : request.getHeader(AUTHORIZATION_HEADER);
        if (header == null || header.isBlank()) throw new AuthorizationNotFoundException("No token, expected to have token");
        UserTokenDTO token = new UserTokenDTO();
        token.setToken(header.replace("Bearer ", "").trim());
        token.setScope(request.getHeader(SCOPE_HEADER));
        UserTokenDTO valid = provider.validateToken(token);
        if (valid == null) throw new AuthorizationFailedException("Invalid token");
        return valid;
    }

    public String getLogin() {
        return get().getLogin();
    }
}
