/*
 * Turns a signed JWT into a UserTokenDTO, verifying it with the configured secret. validateToken
 * accepts a token with a "Bearer " prefix, rejects expired tokens and fills in only roles and due
 * date; it logs parse failures and returns null for them. getAuthentication expects a bare token,
 * lets parse errors propagate, and also builds a UserData from the claims. Both share the injected
 * secretKey.
 */
package systems.solririx.usb.auth.client.utils;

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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.exception.TokenExpiredException;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;

/**
 * Parses JWTs using the bytes of the configured secret as the signing key.
 */
@Service
public class TokenProviderClient {
    private static final Logger log = LoggerFactory.getLogger(TokenProviderClient.class);

    @Value("${awiso.security.secret}")
    private String secretKey;


    /**
     * Wraps the raw string in a new DTO; the result is that DTO, filled in, or null when parsing
     * failed.
     */
    public UserTokenDTO validateToken(String token) {
        UserTokenDTO dto =new UserTokenDTO();
        dto.setToken(token);
        return validateToken(dto);
    }

    @SneakyThrows
    public UserTokenDTO validateToken(UserTokenDTO dto) {
        try {
            // replace removes every "Bearer " in the string, not only a leading one, before the
            // signature is checked against the secret's bytes.
            final Jws<Claims> claimsJws = Jwts.parser().setSigningKey(secretKey.getBytes())
                    .parseClaimsJws(dto.getToken().replace("Bearer ", ""));

            // An unchecked cast of the "groups" claim; a token without it yields null roles, which
            // are passed on as they are.
            List<String> roles = (List<String>) claimsJws.getBody().get("groups");
            Date due = claimsJws.getBody().getExpiration();
            // Compared in milliseconds against now; a token with no exp claim is never rejected
            // here.
            if (due != null && due.getTime()<(new Date()).getTime()){
                throw new TokenExpiredException(dto.getToken());
            }
            dto.setRoleListFromGD(roles);
            dto.setDue(due);
            return dto;
        } catch (SecurityException | MalformedJwtException e) {
            log.info("Invalid JWT signature.");
            log.trace("Invalid JWT signature trace: {0}", e);
        }catch (ExpiredJwtException e) {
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

    /**
     * Unlike validateToken, parse errors propagate, and "Bearer " is not stripped.
     */
    public UserTokenDTO getAuthentication(String token) {
         // A null token gives null rather than a parse error.
         if (token == null) return null;
        final Claims claims = Jwts.parser().setSigningKey(secretKey.getBytes()).parseClaimsJws(token).getBody();
        UserTokenDTO dto =new UserTokenDTO();
        dto.setDue(claims.getExpiration());
        dto.setRoleListFromGD((List<String>) claims.get("groups"));
        dto.setToken(token);
        UserData userData = new UserData();
        userData.setLogin(claims.getSubject());
        // The user_id claim is required: if it is absent, String.valueOf gives "null" and
        // Long.valueOf throws NumberFormatException.
        userData.setId(Long.valueOf(String.valueOf(claims.get("user_id"))));
        // String.valueOf turns a missing email claim into the text "null".
        userData.setEmail(String.valueOf(claims.get("email")));
        // Replaces the login just taken from the subject, so the subject never reaches the result;
        // a missing "bid" claim becomes the text "null".
        userData.setLogin(String.valueOf(claims.get("bid")));
        // Null when the token has no "prchs" claim, which checkSubscription treats as having no
        // purchases.
        userData.setPurchases((List<String>)claims.get("prchs"));
        dto.setUserData(userData);

        return dto;
    }
}
