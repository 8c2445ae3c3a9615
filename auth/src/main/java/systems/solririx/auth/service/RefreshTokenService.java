package systems.solririx.auth.service;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import systems.solririx.auth.entity.RefreshToken;
import systems.solririx.auth.exception.RefreshTokenException;
import systems.solririx.auth.repository.RefreshTokenRepository;
import systems.solririx.shared.annotations.DataRetrieverDescription;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.model.ScopeModel;
import systems.solririx.shared.postgres.service.PaginationService;

/** The stored refresh tokens: finding one by its value and checking it before a refresh. */
@Service
@DataRetrieverDescription(model = RefreshToken.class, form = RefreshToken.class, repo = RefreshTokenRepository.class)
public class RefreshTokenService extends PaginationService<RefreshToken> {

    public RefreshTokenService(WebContext context) {
        super(context);
    }

    /** The refresh token with this value; RefreshTokenException (401) when there is none. */
    public RefreshToken findByToken(String refreshToken) {
        return filteredFirst(getFilterImpl().eq("refreshToken", refreshToken))
                .orElseThrow(() -> new RefreshTokenException("global.exceptions.refresh_token.not_found", HttpStatus.UNAUTHORIZED));
    }

    /**
     * Refuses (RefreshTokenException, 401) a refresh token that is not active, closed, past its due
     * time, of another scope or not signed with the scope's refresh key.
     */
    public void validateRefreshToken(RefreshToken token, ScopeModel scope) {
        boolean valid = Boolean.TRUE.equals(token.getActive()) && token.getClosed() == null
                && token.getDue() != null && token.getDue().after(new Date())
                && scope != null && token.getScope() != null && Objects.equals(token.getScope().getId(), scope.getId());
        if (valid) {
            try {
                Jwts.parser().verifyWith(Keys.hmacShaKeyFor(scope.getRefreshSecretKey().getBytes(StandardCharsets.UTF_8)))
                        .build().parseSignedClaims(token.getRefreshToken());
            } catch (JwtException | IllegalArgumentException e) {
                valid = false;
            }
        }
        if (!valid) throw new RefreshTokenException("global.exceptions.refresh_token.invalid", HttpStatus.UNAUTHORIZED);
    }
}
