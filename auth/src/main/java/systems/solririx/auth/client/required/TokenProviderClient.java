/*
 * Reads JWTs signed with a per-scope secret and turns their claims into UserTokenDTO objects. Both
 * validateToken overloads end in the UserTokenDTO variant, which fills in expiry and roles and
 * turns parser failures into a null result. getAuthentication also builds a UserData from the user
 * claims, but lets parser exceptions escape. Each parse first looks up the signing secret for the
 * token's scope through getSecretKey, so an unknown scope raises ScopeException before the token
 * text is read.
 */
package systems.solririx.auth.client.required;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.security.SecurityException;

import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.exception.ScopeException;
import systems.solririx.auth.exception.TokenExpiredException;
import systems.solririx.auth.role_validator.entity.UserTokenDTO;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.entity.TokenData;
import systems.solririx.shared.utils.ApplicationContext;

@Service
public class TokenProviderClient extends systems.solririx.shared.auth_client.client.TokenProviderClient {

    /**
     * For roles
     */
    public static final String AUTHORITIES_KEY = "groups";
    public static final String USER_ID = "user_id";
    public static final String USER_EMAIL = "email";
    public static final String USER_LOGIN = "bid";

    public static final String USER_INNER_NUMBER = "userDataId";

    public static final String ISSUER = "usb";
    public static final String PURCHASES = "prchs";
    public static final String LANG = "lang";


    public TokenProviderClient(WebContext context) {
        super(context);
    }

    private static final Logger log = LoggerFactory.getLogger(TokenProviderClient.class);

    /**
     * Copies the token text and scope into a fresh DTO, so both overloads share one parse path.
     */
    public UserTokenDTO validateToken(final TokenData token) {
        UserTokenDTO dto = new UserTokenDTO();
        dto.setToken(token.getToken());
        dto.setScope(token.getScope());
        return validateToken(dto);
    }

    @SneakyThrows
    public UserTokenDTO validateToken(final UserTokenDTO token) {
        try {
            // The leading "Bearer " is removed before parsing, and the bytes of the secret looked
            // up by the DTO's scope are the signing key, so a token signed for another scope fails
            // the signature check and ends in null.
            Jws<Claims> claimsJws = Jwts.parser().setSigningKey(getSecretKey(token.getScope()).getBytes()).build().parseSignedClaims(token.getToken().replace("Bearer ", ""));
            final Date due = claimsJws.getBody().getExpiration();
            // An expiry in the past raises TokenExpiredException; a token with no exp claim passes
            // with a null due.
            if (due != null && due.getTime() < new Date().getTime()) {
                throw new TokenExpiredException(token.getToken());
            }
            token.setDue(due);
            token.setRoleListFromGD((List<String>) claimsJws.getBody().get(AUTHORITIES_KEY)) ;
            return token;
        } catch (SecurityException | MalformedJwtException e) {
            log.info("Invalid JWT signature.");
            log.trace("Invalid JWT signature trace: {0}", e);
        } catch (ExpiredJwtException e) {
            log.info("Expired JWT token.");
            log.trace("Expired JWT token trace: {0}", e);
        } catch (UnsupportedJwtException e) {
            log.info("Unsupported JWT token.");
            log.trace("Unsupported JWT token trace: {0}", e);
        } catch (IllegalArgumentException e) {
            log.info("JWT token compact of handler are invalid.");
            log.trace("JWT token compact of handler are invalid trace: {0}", e);
        }
        // Reached only after one of the parser failures above was logged, so callers see any
        // invalid token only as null.
        return null;
    }


    public UserTokenDTO getAuthentication(TokenData tokenData) {
        final String token = tokenData.getToken();
        // A missing, blank or literal "null" token yields null before any key lookup or parsing.
        // Unlike validateToken, no "Bearer " prefix is stripped here.
        if (token == null || token.trim().isEmpty() || token.equals("null")) {
            return null;
        }
        // Получаем данные
        final Claims claims = Jwts.parser().setSigningKey(getSecretKey(tokenData.getScope()).getBytes()).build().parseSignedClaims(token).getBody();
        // Создаем DTO для пользователя
        UserTokenDTO dto = new UserTokenDTO();
        dto.setDue(claims.getExpiration());
        dto.setRoleListFromGD((List<String>) claims.get(AUTHORITIES_KEY));
        dto.setToken(token);
        dto.setScope(tokenData.getScope());
        // Создаем пользователя
        var userData = new UserData();
        userData.setLogin(claims.getSubject());

        // The user_id claim is turned into text first, so a missing claim becomes "null" and
        // Long.valueOf throws NumberFormatException. A missing email likewise becomes the text
        // "null".
        userData.setId(Long.valueOf(claims.get(USER_ID) + ""));
        userData.setEmail(claims.get(USER_EMAIL) + "");
        // This login, from the USER_LOGIN claim, replaces the subject set just above.
        userData.setLogin(claims.get(USER_LOGIN) + "");
        userData.setPurchases(((List<String>) claims.get(PURCHASES)));
        dto.setUserData(userData);
        return dto;
    }


    /**
     * Reads the property built from the secret_ prefix and the scope; for example, scope web reads
     * the key ending in secret_web. A null value or any lookup error becomes ScopeException with
     * the message key global.scope.not_supported.
     */
    public String getSecretKey(String scope) {
        final String res;
        try {
            Object value = getContext().getEnv("dennis.systems.security.secret_" + scope);
            if (value == null) {
                throw new RuntimeException();
            }
            res = String.valueOf(value);
        } catch (Exception e) {
            throw new ScopeException("global.scope.not_supported");
        }
        return res;
    }

}
