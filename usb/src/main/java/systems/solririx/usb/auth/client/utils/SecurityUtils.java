/*
 * Primary ISecurityUtils implementation that answers authorization questions for request-handling
 * code. Identity comes from tokenFromHeader: the user stored by AuthenticationService, or else the
 * request's Authorization token parsed by TokenProviderClient. Role, ownership and subscription
 * checks build on it and throw AccessDeniedException or SubscriptionNotExistsException when they
 * fail. It also handles two-factor data: a Base32 secret is created and saved on first request,
 * then turned into an otpauth URI for authenticator apps. Later that secret is decoded to produce
 * the current TOTP code.
 */
package systems.solririx.usb.auth.client.utils;

import de.taimos.totp.TOTP;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

import systems.solririx.shared.annotations.security.ISecurityUtils;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.entity.DefaultForm;
import systems.solririx.shared.exceptions.AccessDeniedException;
import systems.solririx.shared.exceptions.AuthorizationNotFoundException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.exception.NeedAuthorizationException;
import systems.solririx.usb.auth.exception.SubscriptionNotExistsException;
import systems.solririx.usb.auth.repository.LoginPasswordRepo;
import systems.solririx.usb.auth.repository.UserDataRepository;
import systems.solririx.usb.auth.role_validator.entity.UserAssignableEntity;
import systems.solririx.usb.auth.role_validator.entity.UserRole;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;
import systems.solririx.usb.auth.service.LoginPasswordService;

@Service
@Primary
public class SecurityUtils implements ISecurityUtils {
    private static final Logger log = LoggerFactory.getLogger(SecurityUtils.class);
    @Autowired
    private TokenProviderClient provider;
    @Autowired
    private AuthenticationService service;
    /**
     * Spring injects a proxy for the current request, the source of the Authorization header read
     * by getTokenFromRequest.
     */
    @Autowired
    HttpServletRequest request;

    /**
     * @param token String to mask
     * @return masked string
     */
    public static String mask(String token) {
        // Null or one-character input yields a fixed mask, so a token that short is never partly
        // shown.
        if (token == null || token.length() < 2) return "***********";
        String stars = "*".repeat(token.length() / 2);
        // The first half, rounded down, is starred: "abcdef" becomes "***def" and "abc" becomes
        // "*bc".
        return stars + token.substring(stars.length());
    }

    private SecurityUtils() {
    }

    @Override
    public boolean isAdmin() {
        return service.isAdmin();
    }

    @Override
    public boolean hasRole(String role) {
        return service.hasRole(role);
    }

    public void removeLocalAuthorization() {
        service.logout();
    }

    /**
     * Get token
     *
     */
    public UserTokenDTO get() throws AuthorizationNotFoundException {
        // Every user accessor below goes through here, so an unauthenticated request fails here
        // rather than returning null user data.
        return this.tokenFromHeader();
    }

    @Override
    public Long getUserDataId() {
        return get().getUserData().getId();
    }

    /**
     * Assigns user data to the entity, if entity implements {@link systems.solririx.usb.auth.role_validator.entity.UserAssignableEntity}
     *
     * @param pojo
     */
    public void assignUser(DefaultForm pojo) {
        // Forms that are not UserAssignableEntity are left unchanged.
        if (pojo instanceof UserAssignableEntity) ((UserAssignableEntity) pojo).setUserData(get().getUserData());
    }

    public void checkSubscription(List<String> possibleSubscriptions) {
        List<String> purchases = get().getUserData().getPurchases();
        // A null or empty purchase list fails at once; otherwise one purchase found in
        // possibleSubscriptions is enough, e.g. purchases [basic] against [pro, basic] returns
        // normally.
        if (purchases == null || purchases.isEmpty())
            throw new SubscriptionNotExistsException();
        for (String purchase : purchases) {
            if (possibleSubscriptions.contains(purchase))
                return;
        }
        throw new SubscriptionNotExistsException();
    }

    public void assignUser(DefaultForm pojo, DefaultForm originalPojo) {
        // Keeps the stored owner id, overwriting whatever the submitted form carries; originalPojo
        // must then be a UserAssignableEntity too, or the cast throws ClassCastException.
        if (pojo instanceof UserAssignableEntity)
            ((UserAssignableEntity) pojo).setUserDataId(((UserAssignableEntity) originalPojo).getUserDataId());
    }

    /**
     * Returns the authentication from the security context; if there is none,
     * the token from the request's Authorization header is parsed instead.
     *
     * @return token data of the current user
     */
    public UserTokenDTO tokenFromHeader() throws AuthorizationNotFoundException {
        try {
            return service.get();
        } catch (NeedAuthorizationException cl) {
            // Without a provider the header token cannot be parsed, so this case ends in
            // AuthorizationNotFoundException.
            if (provider == null) throw new AuthorizationNotFoundException("Where is an auth? hm");
            else return provider.getAuthentication(getTokenFromRequest());
        }

    }

    public void ensureTokensEquals() {
    }

    public String generateSecretKey() {
        SecureRandom random = new SecureRandom();
        // 20 random bytes are 160 bits, which Base32 writes as 32 characters with no padding.
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        return new Base32().encodeToString(bytes);
    }

    public String get2factorBarCodeForUser(LoginPasswordService loginPasswordService) {

        // Loaded unmasked: the record may be saved below, and getLoginData's mask would be stored.
        LoginPassword login = loginPasswordService.findUserByLogin(get().getUserData().getLogin())
                .orElseThrow(() -> new AuthorizationNotFoundException(""));
        String secretKey = Optional.ofNullable(login.getTwoFactorCode()).orElseGet(this::generateSecretKey);
        // A secret is generated only when none is stored, and it is saved at once so later
        // getTOTPCode calls decode the same key the URI carries.
        if (login.getTwoFactorCode() == null) {
            login.setTwoFactorCode(secretKey);
            loginPasswordService.save(login);
        }
        String email = login.getLogin();
        // Fixed issuer shown in the authenticator app and used in the URI label.
        String companyName = "Modbus / USB";
        return getGoogleAuthenticatorBarCode(secretKey, email, companyName);
    }

    public LoginPassword getLoginData(LoginPasswordService service) {
        get();
        LoginPassword login = service.findUserByLogin(get().getUserData().getLogin()).orElseThrow(() -> new AuthorizationNotFoundException(""));
        // Only the returned object is changed; nothing is saved here.
        login.setPassword(" ** HIDDEN **");
        return login;
    }


    public String getGoogleAuthenticatorBarCode(String secretKey, String account, String issuer) {
        // URLEncoder writes spaces as '+', so each part swaps them for %20; issuer "Modbus / USB"
        // with account "user1" gives the label "Modbus%20%2F%20USB%3Auser1".
        return "otpauth://totp/"
                + URLEncoder.encode(issuer + ":" + account, StandardCharsets.UTF_8).replace("+", "%20")
                + "?secret=" + URLEncoder.encode(secretKey, StandardCharsets.UTF_8).replace("+", "%20")
                + "&issuer=" + URLEncoder.encode(issuer, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Returns null when two-factor is off or unset, or no secret is stored yet. Otherwise it
     * decodes the Base32 secret and passes it as hex, the form TOTP.getOTP takes.
     */
    public String getTOTPCode(LoginPasswordService service, String login) {
        LoginPassword user = service.findUserByLogin(login).orElseThrow(() -> new AuthorizationNotFoundException(" No such user: " + login));
        // getTwoFactor is a Boolean, so null is checked before it is unboxed.
        if (user.getTwoFactor()==null||!user.getTwoFactor()||user.getTwoFactorCode()==null) return null;
        Base32 base32 = new Base32();
        byte[] bytes = base32.decode(user.getTwoFactorCode());
        String hexKey = Hex.encodeHexString(bytes);
        return TOTP.getOTP(hexKey);
    }

    public String getTokenFromRequest() throws AuthorizationNotFoundException {
        return service.getToken(request);
    }

    /**
     * @return if token exists in @RequestHeader("Authorization") if send / or in context
     * @throws AuthorizationNotFoundException
     */
    public String getTokenOrThrow() throws AuthorizationNotFoundException {
        // get() runs first and throws when nobody is authenticated. The header is read only if it
        // returned null; otherwise the token held by the authentication is returned.
        UserTokenDTO authentication = get();
        String token = null;
        if (authentication == null) token = getTokenFromRequest();
        if (token == null) {
            if (get() == null) throw new AuthorizationNotFoundException("NO TOKEN PROVIDED");
            token = get().getToken();
            if (token == null) throw new AuthorizationNotFoundException(" NO TOKEN PROVIDED");
        }
        return token;
    }

    public UserData userOrThrow() throws AuthorizationNotFoundException {


        return get().getUserData();

    }

    /**
     * Get all assigned roles
     *
     * @return List<String> some
     * @throws AuthorizationNotFoundException
     */
    public List<String> roles() throws AuthorizationNotFoundException {
        List<UserRole> roles = get().getRoleList();
        List<String> stringRoles = new ArrayList<>();
        // Role names keep the order of the token's role list.
        for (UserRole r : roles) stringRoles.add(r.getRole());
        return stringRoles;
    }

    public boolean roleExists(String... roles) throws AuthorizationNotFoundException {
        // Case-insensitive: a user with ROLE_ADMIN matches "role_admin". Any single shared role is
        // enough, and calling with no arguments gives false.
        for (String roleOne : roles()) {
            for (String roleTwo : roles)
                if (roleTwo.equalsIgnoreCase(roleOne))
                    return true;
        }
        return false;
    }

    public void roleExistsOrThrow(String... roles) throws AuthorizationNotFoundException {
        if (!roleExists(roles)) throw new AccessDeniedException("User has not required roles " + roles);

    }

    public boolean anyRole() {
        // Unauthenticated callers get an exception here, not false.
        return !roles().isEmpty();
    }

    public void isMe(Long id) {
        // A null id never equals the user id, so only admins pass in that case.
        boolean isMe = getUserDataId().equals(id) || isAdmin();
        if (!isMe) throw new AccessDeniedException("You cannot change this object");
    }

    public String getToken() {
        return getTokenFromRequest();
    }

    /**
     * Admins, non-assignable items and items without an owner pass. Otherwise the owner id must
     * equal the current user id. A UserData belongs to the user it is.
     */
    @Override
    public void isMy(Object item) {
        if(isAdmin())
            return;
        if (item instanceof UserData && !getUserDataId().equals(((UserData) item).getId()))
            throw new AccessDeniedException("You have no access to this object");
        if (!(item instanceof UserAssignableEntity))
            return;
        UserAssignableEntity entity = (UserAssignableEntity) item;
        if (entity.getUserDataId() == null)
            return;
        // The entity's owner id is compared with the user id carried by the token.
        if (!entity.getUserDataId().equals(get().getUserId()))
            throw new AccessDeniedException("You have no access to this object");
    }

    public void isMePswrd(Long id, WebContext.LocalWebContext context) {
        // A null id skips the check entirely.
        if (id == null) return;
        LoginPasswordRepo loginPasswordRepo = context.getBean(LoginPasswordRepo.class);
        UserDataRepository userDataRepository = context.getBean(UserDataRepository.class);
        // The password record is tied to its UserData only through the login; if either lookup
        // misses, ItemNotFoundException is thrown with the id, and otherwise ownership is checked
        // as in isMe.
        LoginPassword item = loginPasswordRepo.findById(id).orElseThrow(() -> new ItemNotFoundException(id));
        UserData userData = userDataRepository.findByLogin(item.getLogin()).orElseThrow(() -> new ItemNotFoundException(id));
        isMe(userData.getId());
    }
}
