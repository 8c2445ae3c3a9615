/*
 * Issues and revokes signed access tokens for users within a scope. createToken reuses an active,
 * unexpired token for the same user, type and scope when one exists. Otherwise it builds a JWT
 * carrying roles, identity, scope name and language, signs it with the scope's secret and saves it
 * as an ActiveToken. removeAuthToken looks up an active token by value, type and scope, closes it,
 * and then closes its linked refresh token through RefreshTokenProvider. Repositories and services
 * are fetched from the application context on each call.
 */
package systems.solririx.auth.role_validator;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import systems.solririx.auth.entity.ActiveToken;
import systems.solririx.auth.exception.LogoutException;
import systems.solririx.auth.repository.ActiveTokensRepo;
import systems.solririx.auth.repository.SubscriptionRepo;
import systems.solririx.auth.repository.UserDataRepository;
import systems.solririx.auth.responses.SettingsProvider;
import systems.solririx.auth.role_validator.entity.UserRole;
import systems.solririx.auth.service.ActiveTokenService;
import systems.solririx.shared.auth_client.form.UserTokenDTO;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.repository.AbstractDataFilter;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.utils.ApplicationContext;

@Component
public class TokenProvider extends ApplicationContext {
    private static final Logger log = LoggerFactory.getLogger(TokenProvider.class);
    /**
     * These are the claim names written into the access token: groups holds the role names, bid
     * the login and s the scope name.
     */
    public static final String AUTHORITIES_KEY = "groups";
    public static final String USER_ID = "user_id";
    public static final String USER_EMAIL = "email";
    public static final String USER_LOGIN = "bid";
    public static final String USER_SCOPE = "s";
    public static final String USER_INNER_NUMBER="userDataId";
    public static final String ISSUER = "usb";

    public static final String PURCHASES = "prchs";
    public static final String LANG = "lang";

    final UserDataRepository userRepository;
    final SubscriptionRepo subscriptionRepo;

    public TokenProvider(WebContext context, UserDataRepository userRepository, SubscriptionRepo subscriptionRepo) {
        super(context);
        this.userRepository = userRepository;
        this.subscriptionRepo = subscriptionRepo;
    }

    /**
     * Creates the user token, base on role list and user data
     *
     * @param dto        user data
     * @param tokenType  token type
     * @param roleList   user roles
     * @param scope      scope the token is issued for
     * @return user token
     */
    public ActiveToken createToken(UserTokenDTO dto,
                                   String tokenType,
                                   List<UserRole> roleList, ScopeModel scope) {
        ActiveTokensRepo repo = getBean(ActiveTokensRepo.class);
        // Looks for an active token of this user, type and scope whose due date is still in the
        // future.
        ActiveToken current = repo.findFirstByUserDataIdAndActiveIsTrueAndDueGreaterThanAndTypeAndScope(dto.getUserData().getId(),
                        new Date(),
                        tokenType, scope)
                .orElse(null);
        // The early return means the caller gets the stored token and the dto's due date is left
        // untouched.
        if (current != null) return current;
        Calendar validity = Calendar.getInstance();
        validity.setTime(new Date());
        // The lifetime comes from getTokenValidity: the scope rule's duration when it is positive,
        // otherwise the configured default.
        validity.add(Calendar.MINUTE, getTokenValidity(scope));
        // The dto receives the same expiry as the JWT and the stored entity.
        dto.setDue(validity.getTime());
        log.debug("We start Jwts Building...   {}, \n --> roles \n {} ", dto.getUserData(), roleList);
        // Roles are reduced to their role strings under groups, and the scope claim carries only
        // the scope name. Keys.hmacShaKeyFor throws when the scope secret is shorter than 256
        // bits.
        String token = Jwts.builder()
                .setSubject(dto.getUserData().getEmail())
                .setIssuer(ISSUER)
                .claim(AUTHORITIES_KEY, roleList.stream().map(UserRole::getRole).collect(Collectors.toList()))
                .claim(USER_ID, dto.getUserData().getId())
                .claim(USER_EMAIL, dto.getUserData().getEmail())
                .claim(USER_LOGIN, dto.getUserData().getLogin())
                .claim(USER_SCOPE, scope.getName())
                .claim(LANG, getLanguage(dto))
                .signWith(Keys.hmacShaKeyFor(scope.getSecretKey().getBytes(StandardCharsets.UTF_8)))
                .setExpiration(validity.getTime())
                .compact();
        // The new token starts active with closed unset, matching the active filter used by the
        // lookup above and by removeAuthToken.
        ActiveToken newToken = new ActiveToken();
        newToken.setToken(token);
        newToken.setActive(Boolean.TRUE);
        newToken.setDue(validity.getTime());
        newToken.setType(tokenType);
        newToken.setUserDataId(dto.getUserId());
        newToken.setScope(scope);
        return repo.save(newToken);
    }

    /**
     * Returns the user's stored language, or en when no SettingsProvider bean is registered;
     * getBean is given null as the fallback.
     */
    private String getLanguage(UserTokenDTO dto) {
        SettingsProvider service = getContext().getWebContext().getBean(SettingsProvider.class, null);
        return service == null ? "en" : service.findUserSetting(dto.getUserId()).getLanguage();
    }

    /**
     * Logs out one access token. All four filter conditions must match; the token is then closed
     * and saved before its refresh token is closed.
     */
    public void removeAuthToken(String token, String type, ScopeModel scope) {
        ActiveTokenService activeTokenService = getBean(ActiveTokenService.class);
        // Each condition is built from ActiveTokenService's filter implementation and joined with
        // AND.
        AbstractDataFilter<ActiveToken> spec =getBean(ActiveTokenService.class).getFilterImpl().eq("token", token);
        spec=spec.and(getBean(ActiveTokenService.class).getFilterImpl().eq("scope", scope));
        spec=spec.and(getBean(ActiveTokenService.class).getFilterImpl().eq("type", type));
        spec=spec.and(getBean(ActiveTokenService.class).getFilterImpl().eq("active", true));
        // Logout fails with LogoutException when no active token matches all of token, scope and type.
        ActiveToken item = activeTokenService.getRepository().filteredFirst(spec).orElseThrow(()->new LogoutException("Token not exist for type: " + type));
        item.setActive(Boolean.FALSE);
        item.setClosed(new Date());
        activeTokenService.save(item);
        // removeRefreshToken accepts a missing link, so an access token with no linked refresh
        // token still finishes logout.
        getBean(RefreshTokenProvider.class).removeRefreshToken(item.getRefreshToken());
    }

    private String getSecretKey() {
        return getContext().getEnv("dennis.systems.security.secret");
    }

    /**
     * Example: a scope rule with tokenDuration 30 gives 30 minutes, while null, 0 or a negative
     * value falls back to the configured property, which is read in minutes.
     */
    private int getTokenValidity(ScopeModel scope) {
        if (Objects.nonNull(scope.getScopeRule())) {
            Integer tokenDuration = scope.getScopeRule().getTokenDuration();
            if (tokenDuration != null && tokenDuration > 0) return tokenDuration;
        }
        // Configured value is in minutes and is converted to int.
        return getContext().getEnv("dennis.systems.security.validity");
    }
}
