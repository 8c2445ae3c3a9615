/*
 * Resolves the caller of the current HTTP request and answers access questions about them. Almost
 * every check goes through get(), which passes the request's TokenData from the authentication
 * service to the token provider and returns the resulting UserTokenDTO. Each call repeats that
 * lookup rather than caching it. Role, admin, ownership and subscription checks read roles and
 * UserData from that DTO and throw AccessDeniedException or SubscriptionNotExistsException on
 * failure. isMy depends on the owner-field map filled at startup by registerOwnerFields. The
 * two-factor methods keep a Base32 secret on the LoginPassword record, build an otpauth URI from
 * it and compute the current TOTP code.
 */
package systems.solririx.auth.client.utils;

import de.taimos.totp.TOTP;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.metamodel.EntityType;
import jakarta.servlet.http.HttpServletRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.SneakyThrows;
import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.client.required.TokenProviderClient;
import systems.solririx.auth.exception.SubscriptionNotExistsException;
import systems.solririx.auth.repository.LoginPasswordRepo;
import systems.solririx.auth.repository.UserDataRepository;
import systems.solririx.auth.responses.Auth2FactorEnabled;
import systems.solririx.auth.role_validator.entity.UserTokenDTO;
import systems.solririx.auth.service.LoginPasswordService;
import systems.solririx.shared.annotations.security.ISecurityUtils;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.entity.TokenData;
import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.shared.exceptions.AuthorizationNotFoundException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.model.UserAssignableEntity;
import systems.solririx.shared.utils.ApplicationContext;
import systems.solririx.shared.utils.bean_copier.BeanCopier;

@Service
public class SecurityUtils implements ISecurityUtils<Long> {

    private static final Logger log = LoggerFactory.getLogger(SecurityUtils.class);

    @Autowired
    private TokenProviderClient provider;
    @Autowired
    private AuthenticationService service;

    /**
     * getTokenFromRequest reads the token from this request. Spring injects a proxy that resolves
     * to the current thread's request, so this singleton can serve concurrent requests.
     */
    @Autowired
    HttpServletRequest request;
    @Autowired
    private EntityManagerFactory entities;

    private SecurityUtils() {

    }

    /** The owner field of each entity for isMy: a profile is its user's (id), a user-owned entity its userDataId's. */
    @PostConstruct
    void registerOwnerFields() {
        // Runs after injection, because it needs the entity metamodel; only JPA entity classes are
        // considered.
        for (EntityType<?> type : entities.getMetamodel().getEntities()) {
            Class<?> cls = type.getJavaType();
            // UserData maps to its id field and any UserAssignableEntity subclass maps to
            // userDataId; every other entity gets no entry in the map.
            String owner = cls == UserData.class ? "id" : UserAssignableEntity.class.isAssignableFrom(cls) ? "userDataId" : null;
            if (owner != null) ApplicationContext.CREATED_FIELDS_MAP.put(cls, ReflectionUtils.findField(cls, owner));
        }
    }

    /**
     * Hides the first half of the token for logs: length/2 stars (rounded down) replace the
     * leading characters, e.g. "abcdef" becomes "***def" and "abcde" becomes "**cde". Null or
     * one-character input gets a fixed run of stars instead.
     */
    public static String mask(String token) {
        if (token == null || token.length() < 2) return "***********";
        String stars = "*".repeat(token.length() / 2);
        return stars + token.substring(stars.length());
    }

    @Override
    public boolean isAdmin() {
        // Any failure while resolving the user yields false rather than an exception, so isMe and
        // isMy fall back to their ownership checks.
        try {
            return get().getRoleList().contains("ROLE_ADMIN");
            //just in case as sometimes users are not available
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean hasRole(String role) {
        return service.hasRole(role);
    }

    /**
     * Returns language of current user's
     */
    public String getUserLanguage() {
        // get() is dereferenced without a null check, so a request with no resolvable user fails
        // here.
        return get().getUserData().getPreferredLanguage();
    }

    /**
     * Logs the current user out of the local authorization
     */
    @SneakyThrows
    public void removeLocalAuthorization() {
        service.logout();
    }

    public UserTokenDTO get() throws AuthorizationNotFoundException {
        return tokenFromHeader();
    }

    @Override
    @SneakyThrows
    public Long getUserDataId() {
        return get().getUserData().getId();
    }

    /**
     * Passes when at least one of the caller's purchases appears in possibleSubscriptions. For
     * example, purchases [basic] with possible [pro, basic] returns at the first match. A null or
     * empty purchase list, or no match at all, throws SubscriptionNotExistsException.
     */
    public void checkSubscription(List<String> possibleSubscriptions) {
        final List<String> purchases = get().getUserData().getPurchases();
        if (purchases == null || purchases.isEmpty()) {
            throw new SubscriptionNotExistsException();
        }

        for (String purchase : purchases) {
            if (possibleSubscriptions.contains(purchase)) {
                return;
            }
        }
        throw new SubscriptionNotExistsException();
    }

    @SneakyThrows
    public UserTokenDTO tokenFromHeader() throws AuthorizationNotFoundException {
        return provider.getAuthentication(getTokenFromRequest());
    }

    public String generateSecretKey() {
        SecureRandom random = new SecureRandom();
        // 20 random bytes (160 bits) encode to exactly 32 Base32 characters with no padding, since
        // 20 × 8 / 5 = 32.
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        return new Base32().encodeToString(bytes);
    }


    @SneakyThrows
    public Auth2FactorEnabled get2factorBarCodeForUser(final LoginPasswordService loginPasswordService) {
        final LoginPassword login = getLoginData(loginPasswordService);
        String secretKey = Optional.ofNullable(login.getTwoFactorCode()).orElseGet(this::generateSecretKey);
        // The secret is generated and saved only on the first call; later calls reuse the stored
        // one, so repeated calls return the same URI.
        if (login.getTwoFactorCode() == null) {
            login.setTwoFactorCode(secretKey);
            loginPasswordService.save(login);
        }
        //forming url text code
        String email = login.getLogin();
        String companyName = "Acme Corp";
        String code = getGoogleAuthenticatorBarCode(secretKey, email, companyName);
        Auth2FactorEnabled res = new Auth2FactorEnabled();
        res.setCode(code);
        // A null two-factor flag is reported as disabled.
        res.setEnabled(login.getTwoFactor() == null ? false : login.getTwoFactor());
        return res;
    }

    public LoginPassword getLoginData(final LoginPasswordService service) {
        // Finds the current user's credentials by the login carried in their token; no match
        // throws AuthorizationNotFoundException with an empty message.
        return service.findUserByLogin(get().getUserData().getLogin()).orElseThrow(() -> new AuthorizationNotFoundException(""));
    }

    @SneakyThrows
    public String getGoogleAuthenticatorBarCode(String secretKey, String account, String issuer) {
        return "otpauth://totp/"
                + URLEncoder.encode(issuer + ":" + account, StandardCharsets.UTF_8).replace("+", "%20") + "?secret="
                + URLEncoder.encode(secretKey, StandardCharsets.UTF_8).replace("+", "%20") + "&issuer="
                + URLEncoder.encode(issuer, StandardCharsets.UTF_8).replace("+", "%20");
    }


    @SneakyThrows
    public String getTOTPCode(LoginPasswordService service, String login) {
        final LoginPassword user = service.findUserByLogin(login).orElseThrow(() -> new AuthorizationNotFoundException(" No such user: " + login));
        // Returns null rather than a code when two-factor is off or unset.
        if (user.getTwoFactor() == null || !user.getTwoFactor()) return null;
        Base32 base32 = new Base32();
        byte[] bytes = base32.decode(user.getTwoFactorCode());
        // The stored secret is Base32, but TOTP.getOTP takes the key as a hex string, so the
        // secret is decoded to bytes and re-encoded as hex.
        String hexKey = Hex.encodeHexString(bytes);
        return TOTP.getOTP(hexKey);
    }

    @SneakyThrows
    public String getTOTPCode(LoginPassword lp) {
        Base32 base32 = new Base32();
        byte[] bytes = base32.decode(lp.getTwoFactorCode());
        String hexKey = Hex.encodeHexString(bytes);
        return TOTP.getOTP(hexKey);
    }


    public TokenData getTokenFromRequest() throws AuthorizationNotFoundException {
        return service.getToken(request);
    }


    /**
     * If get() resolves a caller, the token is rebuilt from that caller's scope and token string.
     * The request token is read directly only when get() returns null, and if that is also null
     * the method throws AuthorizationNotFoundException.
     */
    public TokenData getTokenOrThrow() throws AuthorizationNotFoundException {
        final UserTokenDTO authentication = get();
        TokenData token = null;
        if (authentication == null) {
            token = this.getTokenFromRequest();
        }
        if (token == null) {
            if (this.get() == null) {
                throw new AuthorizationNotFoundException("NO TOKEN PROVIDED");
            } else {
                this.get();
                token = new TokenData(this.get().getScope(), this.get().getToken());
            }
            if (token == null) {
                throw new AuthorizationNotFoundException(" NO TOKEN PROVIDED");
            }
        }
        return token;
    }

    public UserData userOrThrow() throws AuthorizationNotFoundException {
        return get().getUserData();
    }

    public List<String> roles() throws AuthorizationNotFoundException {
        return get().getRoleList();
    }

    /**
     * Case-insensitive: returns true as soon as any requested role matches any of the caller's
     * roles, e.g. "role_admin" matches "ROLE_ADMIN". An empty argument list yields false, which
     * makes roleExistsOrThrow throw.
     */
    public boolean roleExists(String... roles) throws AuthorizationNotFoundException {
        for (String role : roles()) {
            for (String r : roles) {
                if (r.equalsIgnoreCase(role)) return true;
            }
        }
        return false;
    }

    public void roleExistsOrThrow(String... roles) throws AuthorizationNotFoundException {
        if (!roleExists(roles)) {
            throw new AccessDeniedException("User has not required roles " + Arrays.toString(roles));
        }
    }

    @SneakyThrows
    public boolean anyRole() {
        return !roles().isEmpty();
    }

    /**
     * Allows the owner of id or an admin. A null id never equals the caller's id, so only admins
     * pass in that case.
     */
    public void isMe(final Long id) {
        final boolean isMe = getUserDataId().equals(id) || isAdmin();
        if (!isMe) {
            throw new AccessDeniedException("You cannot change this object");
        }
    }

    public TokenData getToken() {
        return this.getTokenFromRequest();
    }

    @Override
    public void isMy(Object item) {
        // Admins skip the owner lookup entirely.
        if (isAdmin()) return;
        final Object value;
        try {
            value = BeanCopier.readValue(item, ApplicationContext.CREATED_FIELDS_MAP.get(item.getClass()));
        } catch (Exception e) {
            // an item whose owner cannot be read belongs to nobody but the admins
            throw new AccessDeniedException("You have no access to this object");
        }
        final UserData current;
        try {
            current = get().getUserData();
        } catch (AuthorizationNotFoundException e) {
            throw new AccessDeniedException("You have no access to this object");

        }
        // Objects.equals treats a null owner value as a mismatch for any resolved user id.
        if (!Objects.equals(value, current.getId())) {
            throw new AccessDeniedException("You have no access to this object");
        }
    }

    @SneakyThrows
    public void isMePswrd(final Long id, WebContext.LocalWebContext context) {
        if (id == null) return;
        final LoginPasswordRepo loginPasswordRepo = context.getBean(LoginPasswordRepo.class);
        final UserDataRepository userDataRepository = context.getBean(UserDataRepository.class);
        final LoginPassword item = loginPasswordRepo.findById(id).orElseThrow(() -> ItemNotFoundException.fromId(id));
        final UserData userData = userDataRepository.findByLogin(item.getLogin()).orElseThrow(() -> ItemNotFoundException.fromId(id));
        isMe(userData.getId());
    }
}
