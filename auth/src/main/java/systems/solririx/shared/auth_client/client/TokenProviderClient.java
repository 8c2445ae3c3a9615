package systems.solririx.shared.auth_client.client;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import systems.solririx.shared.auth_client.form.UserData;
import systems.solririx.shared.auth_client.form.UserTokenDTO;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.utils.ApplicationContext;

/**
 * Checks the tokens of the auth server: the signature under the key of the token's scope
 * ({@link #getSecretKey}) and the expiry. The program's subclass is the bean and gives the key
 * (auth: client.required.TokenProviderClient, from the setting dennis.systems.security.secret_&lt;scope&gt;).
 */
public abstract class TokenProviderClient extends ApplicationContext {

    public TokenProviderClient(WebContext context) {
        super(context);
    }

    /**
     * The token with its due time, role names and user (id, email, login, language) read from its
     * claims; null when it does not verify or has expired.
     */
    public UserTokenDTO validateToken(UserTokenDTO token) {
        if (token == null || token.getToken() == null) return null;
        byte[] secret = getSecretKey(token.getScope()).getBytes(StandardCharsets.UTF_8);
        try {
            Claims claims = Jwts.parser().verifyWith(Keys.hmacShaKeyFor(secret)).build()
                    .parseSignedClaims(token.getToken().replace("Bearer ", "").trim()).getPayload();
            token.setDue(claims.getExpiration());
            List<String> roles = new ArrayList<>();
            if (claims.get("groups") instanceof Collection) ((Collection<?>) claims.get("groups")).forEach(r -> roles.add(String.valueOf(r)));
            token.setRoles(roles);
            UserData user = token.getUserData() == null ? new UserData() : token.getUserData();
            Object id = claims.get("user_id");
            user.setId(id == null ? null : Long.valueOf(id.toString()));
            user.setEmail(claims.get("email", String.class));
            user.setLogin(claims.get("bid", String.class));
            user.setPreferredLanguage(claims.get("lang", String.class));
            token.setUserData(user);
            return token;
        } catch (JwtException | IllegalArgumentException e) {
            getLog().info("Token refused: {}", e.getMessage());
            return null;
        }
    }

    /** The key of the scope's tokens. */
    public abstract String getSecretKey(String scope);
}
