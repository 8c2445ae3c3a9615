/*
 * Issues signed JWTs for users and records each one in the active-token store, so later calls can
 * reuse it or close it. createToken first returns any active, unexpired token of the same type for
 * the user. Otherwise it sets an expiry tokenValidity minutes ahead, collects the user's live
 * subscription names, and signs the claims with an HMAC key built from the configured secret. It
 * then saves the token. removeAuthToken and removeAuthTokens mark tokens inactive and stamp a
 * close time, so those tokens stop being reused.
 */
package systems.solririx.usb.auth.role_validator;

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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.utils.ApplicationContext;
import systems.solririx.usb.auth.entity.ActiveToken;
import systems.solririx.usb.auth.entity.Purchase;
import systems.solririx.usb.auth.entity.Subscription;
import systems.solririx.usb.auth.exception.LogoutException;
import systems.solririx.usb.auth.repository.ActiveTokensRepo;
import systems.solririx.usb.auth.repository.PurchaseRepo;
import systems.solririx.usb.auth.repository.SubscriptionRepo;
import systems.solririx.usb.auth.repository.UserDataRepository;
import systems.solririx.usb.auth.role_validator.entity.UserRole;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;

@Component
public class TokenProvider extends ApplicationContext {
    private static final Logger log = LoggerFactory.getLogger(TokenProvider.class);

    /**
     * Claim names used to build the token body in createToken; ISSUER is written as the issuer
     * value.
     */
    public static final String AUTHORITIES_KEY = "groups";
    public static final String USER_ID = "user_id";
    public static final String USER_EMAIL = "email";
    public static final String USER_LOGIN = "bid";
    public static final String USER_INNER_NUMBER = "userDataId";
    public static final String ISSUER = "usb";
    public static final String PURCHASES = "prchs";

    /**
     * The secret's UTF-8 bytes become the HMAC signing key; Keys.hmacShaKeyFor rejects keys
     * shorter than 256 bits, so the secret needs at least 32 bytes.
     */
    @Value("${awiso.security.secret}")
    private String secretKey;

    /**
     * Token lifetime in minutes, added to the current time in createToken; for example, 60 gives
     * an expiry one hour after issue.
     */
    @Value("${awiso.security.token.validity}")
    private int tokenValidity;

    final UserDataRepository userRepository;
    final PurchaseRepo purchaseRepo;
    final SubscriptionRepo subscriptionRepo;

    public TokenProvider(WebContext context,
                         UserDataRepository userRepository,
                         PurchaseRepo repo, SubscriptionRepo subscriptionRepo) {
        super(context);
        this.userRepository = userRepository;
        this.purchaseRepo = repo;
        this.subscriptionRepo = subscriptionRepo;
    }


    public String createToken(UserTokenDTO dto, String tokenType, List<UserRole> roleList) {
        final ActiveTokensRepo repo = getBean(ActiveTokensRepo.class);
        // A token is reused only if it is active, of the same type and due after now; an expired
        // or closed token leads to a new one being signed.
        final ActiveToken current = repo.findFirstByUserDataIdAndActiveIsTrueAndDueGreaterThanAndType(dto.getUserId(), new Date(), tokenType).orElse(null);
        // Reused tokens return early with their stored due; purchases and the roleList argument
        // are not applied.
        if (current != null) {
            dto.setDue(current.getDue());
            return current.getToken();
        }

        // Expiry is now plus tokenValidity minutes: a token issued at 10:00 with a validity of 30
        // expires at 10:30. That one instant is used for the DTO due, the JWT expiration and the
        // stored due, so all three agree.
        Calendar validity = Calendar.getInstance();
        validity.setTime(new Date());
        validity.add(Calendar.MINUTE, tokenValidity);
        dto.setDue(validity.getTime());

        log.debug("We start Jwts Building...   {}, \n --> roles \n {} ", dto.getUserData(), roleList);
        // The purchase names are also written onto the DTO's user data, so the caller's object
        // carries them after the call.
        List<String> purchases = findPurchases(dto);

        dto.getUserData().setPurchases(purchases);
        // The subject and the email claim both come from the user's email, and the groups claim
        // holds only the role names taken from roleList.
        String token = Jwts
                .builder()
                .setSubject(dto.getUserData().getEmail())
                .setIssuer(ISSUER)
                .claim(AUTHORITIES_KEY, roleList
                        .stream().map(UserRole::getRole)
                        .collect(Collectors.toList()))
                .claim(USER_ID, dto.getUserData().getId())
                .claim(USER_EMAIL, dto.getUserData().getEmail())
                .claim(USER_LOGIN, dto.getUserData().getLogin())
                .claim(PURCHASES, purchases)
                .signWith(Keys.hmacShaKeyFor(secretKey.getBytes(StandardCharsets.UTF_8)))
                .setExpiration(validity.getTime())
                .compact();

        // The signed token is stored as active with its type, due time and user id, which are the
        // fields the reuse query at the top matches on the next call.
        ActiveToken newToken = new ActiveToken();
        newToken.setToken(token);
        newToken.setActive(Boolean.TRUE);
        newToken.setDue(validity.getTime());
        newToken.setType(tokenType);
        newToken.setUserDataId(dto.getUserId());
        return repo.save(newToken).getToken();
    }

    /**
     * Keeps purchases whose due, in epoch milliseconds, is after now, and looks up a Subscription
     * by each purchase's shop id. It then drops missing subscriptions and null names. For example,
     * two live purchases where one points at a deleted subscription yield one name.
     */
    private List<String> findPurchases(UserTokenDTO dto) {
        return purchaseRepo.findAllByDueGreaterThanAndUserDataId(System.currentTimeMillis(), dto.getUserData().getId())
                .stream().map(Purchase::getPurchaseShopId)
                .map(x-> subscriptionRepo.findById(x).orElse(null))
                .filter(Objects::nonNull)
                .map(Subscription::getName)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Closes one active token of the given type; it throws LogoutException when nothing matches,
     * as on a second close of the same token.
     */
    public void removeAuthToken(String token, String type) {
        final ActiveTokensRepo repo = getBean(ActiveTokensRepo.class);
        final ActiveToken item = repo.findFirstByTokenAndActiveIsTrueAndType(token, type).orElseThrow(()->new LogoutException("Token not exist for type: "+type));
        // The row is kept, with active set to false and a close time, instead of being deleted, so
        // it no longer matches either active-token query.
        item.setActive(Boolean.FALSE);
        item.setClosed(new Date());
        repo.save(item);
    }

    /** Closes every active token of the user (of any type), as removeAuthToken does for one. */
    public void removeAuthTokens(Long userDataId) {
        final ActiveTokensRepo repo = getBean(ActiveTokensRepo.class);
        // Each token is saved one at a time; a user with no active tokens leaves the store
        // unchanged.
        for (ActiveToken item : repo.findAllByUserDataIdAndActiveIsTrue(userDataId)) {
            item.setActive(Boolean.FALSE);
            item.setClosed(new Date());
            repo.save(item);
        }
    }


}
