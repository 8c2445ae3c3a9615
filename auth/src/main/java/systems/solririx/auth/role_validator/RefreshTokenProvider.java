/*
 * Issues and revokes refresh tokens for a user, token type and scope. createRefreshToken first
 * looks for an open, active refresh token with the same user, type and scope. It closes that token
 * together with its linked access token, then signs a new JWT with the scope's refresh secret and
 * saves it as an active RefreshToken. removeRefreshToken marks a given token inactive and closed,
 * and TokenProvider.removeAuthToken calls it after logging out an access token. Lookups go through
 * the PaginationService filter API, and the token lifetime comes from configuration in minutes.
 */
package systems.solririx.auth.role_validator;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import systems.solririx.auth.entity.ActiveToken;
import systems.solririx.auth.entity.RefreshToken;
import systems.solririx.auth.form.UserInScopeForm;
import systems.solririx.auth.repository.ActiveTokensRepo;
import systems.solririx.auth.repository.RefreshTokenRepository;
import systems.solririx.auth.service.RefreshTokenService;
import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.auth_client.form.UserData;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.postgres.service.PaginationService;
import systems.solririx.shared.repository.AbstractDataFilter;
import systems.solririx.shared.scopes.model.ScopeModel;

@Component
@DataRetrieverDescription(model = RefreshToken.class,
        form = UserInScopeForm.class,
        repo = RefreshTokenRepository.class)
public class RefreshTokenProvider extends PaginationService<RefreshToken> {
    private static final Logger log = LoggerFactory.getLogger(RefreshTokenProvider.class);
    private final RefreshTokenRepository refreshTokenRepository;
    private final ActiveTokensRepo activeTokensRepo;

    public RefreshTokenProvider(WebContext context, RefreshTokenRepository refreshTokenRepository, ActiveTokensRepo activeTokensRepo) {
        super(context);
        this.refreshTokenRepository = refreshTokenRepository;
        this.activeTokensRepo = activeTokensRepo;
    }

    /**
     * Rotates the refresh token for one user, type and scope. An open token found by getActive is
     * closed before the new one is built, and the new token's due date matches the JWT expiration.
     */
    public RefreshToken createRefreshToken(UserData user, String tokenType, ScopeModel scope) {
        RefreshToken existingToken = getActive(user.getId(), tokenType, scope);
        if (existingToken != null) {
            existingToken.setActive(false);
            existingToken.setClosed(new Date());
            // The access token linked to the old refresh token is closed as well, so it does not
            // stay active after its refresh token is closed; when no access token is linked, this
            // step is skipped.
            ActiveToken activeToken = activeTokensRepo.findByRefreshTokenId(existingToken.getId()).orElse(null);
            if (activeToken != null) {
                activeToken.setActive(false);
                activeToken.setClosed(new Date());
                activeTokensRepo.save(activeToken);
            }
            refreshTokenRepository.save(existingToken);
        }
        // The lifetime is read in minutes from configuration. With the default of 10000, the token
        // expires about 6.9 days (10000 / 1440) after now.
        Calendar validity = Calendar.getInstance();
        validity.setTime(new Date());
        validity.add(Calendar.MINUTE, getRefreshTokenValidity());
        log.debug("We start refresh Jwts Building...");
        // The random UUID used as the token id makes each value distinct even when the claims are
        // equal. Keys.hmacShaKeyFor rejects secrets shorter than 256 bits, so a short refresh
        // secret in the scope makes this call throw.
        String refreshTokenValue = Jwts.builder()
                .setSubject(user.getEmail())
                .setIssuer("usb")
                .setId(UUID.randomUUID().toString())
                .claim("scope", scope)
                .claim("email", user.getEmail())
                .claim("login", user.getLogin())
                .claim("type", tokenType)
                .signWith(Keys.hmacShaKeyFor(scope.getRefreshSecretKey().getBytes(StandardCharsets.UTF_8)))
                .setExpiration(validity.getTime())
                .compact();
        // The saved entity records the user id, type and scope that getActive later filters on,
        // and closed is left unset.
        RefreshToken newRefreshToken = new RefreshToken();
        newRefreshToken.setRefreshToken(refreshTokenValue);
        newRefreshToken.setDue(validity.getTime());
        newRefreshToken.setActive(true);
        newRefreshToken.setType(tokenType);
        newRefreshToken.setScope(scope);
        newRefreshToken.setUserDataId(user.getId());
        return refreshTokenRepository.save(newRefreshToken);
    }

    /**
     * Accepts null, because removeAuthToken passes whatever refresh token is linked to the access
     * token. A non-null token is deactivated, stamped closed and saved through
     * RefreshTokenService.
     */
    public void removeRefreshToken(RefreshToken refreshToken) {
        if (refreshToken != null) {
            refreshToken.setActive(false);
            refreshToken.setClosed(new Date());
            getContext().getBean(RefreshTokenService.class).save(refreshToken);
        }
    }

    /**
     * Returns the first refresh token of the user that is active, has the given type and scope and
     * is not yet closed, or null when none matches; the five conditions are joined with AND.
     */
    private RefreshToken getActive(Long user, String tokenType, ScopeModel scope) {
        AbstractDataFilter<RefreshToken> filter = getFilterImpl().eq("userDataId", user)
                .and(getFilterImpl().eq("active", true))
                .and(getFilterImpl().eq("type", tokenType))
                .and(getFilterImpl().eq("scope", scope))
                .and(getFilterImpl().isNull("closed"));
        return filteredFirst(filter).orElse(null);
    }

    /**
     * Falls back to 10000 minutes when the property is not set.
     */
    private int getRefreshTokenValidity() {
        // Value is in minutes and is converted to int.
        return getContext().getEnv("dennis.systems.security.refresh.validity", 10000);
    }
}
