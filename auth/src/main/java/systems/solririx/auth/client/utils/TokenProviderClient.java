/*
 * Parses and verifies signed JWTs with a secret chosen by scope, and turns their claims into
 * UserTokenDTO objects. getSecretKey maps a scope to a secret read from the web context
 * environment, and both validateToken overloads and getAuthentication use it to build the parser.
 * validateToken copies roles and expiry onto the DTO and returns null on parse failures.
 * getAuthentication also fills user data and lets parse errors propagate.
 */
package systems.solririx.auth.client.utils;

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

@Service("utilsTokenProviderClient")
public class TokenProviderClient extends ApplicationContext {
    private final static Logger log = LoggerFactory.getLogger(TokenProviderClient.class);

    public TokenProviderClient(WebContext context) {
        super(context);
    }


    /**
     * Wraps the token and scope in a new DTO so both entry points share one validation path.
     */
    public UserTokenDTO validateToken(TokenData token) {
        UserTokenDTO dto = new UserTokenDTO();
        dto.setToken(token.getToken());
        dto.setScope(token.getScope());
        return validateToken(dto);
    }

    /**
     * @param dto input DTO, must contains token. Extracts scope from dto if exists
     * @return validated dto, or <b>null</b> if error occurred
     */
    @SneakyThrows
    public UserTokenDTO validateToken(UserTokenDTO dto) {
        try {
            // The secret is resolved for the DTO's scope, and every "Bearer " is removed before
            // parsing, so a raw header value such as "Bearer abc" is parsed as "abc".
            Jws<Claims> claimsJws = Jwts.parser().setSigningKey(getSecretKey(dto.getScope()).getBytes())
                    .build().parseSignedClaims(dto.getToken().replace("Bearer ", ""));
            // Raw unchecked cast: whatever list the groups claim holds is passed on, and a token
            // without that claim yields null roles.
            List<String> roles = (List) claimsJws.getBody().get("groups");
            Date due = claimsJws.getBody().getExpiration();
            // A null expiration is never treated as expired here. TokenExpiredException is not
            // among the caught types, so it reaches the caller rather than becoming null.
            if (due != null && due.getTime() < new Date().getTime()) {
                throw new TokenExpiredException(dto.getToken());
            }
            dto.setRoleListFromGD(roles);
            dto.setDue(due);
            return dto;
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
        return null;
    }

    public UserTokenDTO getAuthentication(TokenData tokenData) {
        String token = tokenData.getToken();
        // Blank tokens and the literal text "null" count as absent. Unlike validateToken, no
        // "Bearer " prefix is stripped and parse errors are not caught.
        if (token == null || token.trim().isEmpty() || token.equals("null")) {
            return null;
        }
        Claims claims = Jwts.parser().setSigningKey(getSecretKey(tokenData.getScope()).getBytes()).build().parseSignedClaims(token).getBody();
        UserTokenDTO dto = new UserTokenDTO();
        dto.setDue(claims.getExpiration());
        dto.setRoleListFromGD((List) claims.get("groups"));
        dto.setToken(token);
        dto.setScope(tokenData.getScope());
        UserData userData = new UserData();
        userData.setLogin(claims.getSubject());
        // user_id goes through its text form, so a claim of 42 becomes 42L. A missing claim
        // becomes "null", and Long.valueOf then throws NumberFormatException.
        userData.setId(Long.valueOf(String.valueOf(claims.get("user_id"))));
        userData.setEmail(String.valueOf(claims.get("email")));
        userData.setLogin(String.valueOf((claims.get("bid"))));
        userData.setPurchases((List) claims.get("prchs"));
        dto.setUserData(userData);
        return dto;
    }

    public String getSecretKey(String scope) {
        try {
            // The property name is the fixed prefix plus the scope, so scope "web" reads the key
            // ending in secret_web.
            Object res = getContext().getEnv("dennis.systems.security.secret_" + scope);
            if (res == null) {
                // Forces the catch below, so a missing secret and a failed lookup both surface as
                // the same ScopeException.
                throw new RuntimeException();
            }
            return String.valueOf(res);
        } catch (Exception e) {
            throw new ScopeException(scope, "global.scope.not_supported");
        }
    }


}
