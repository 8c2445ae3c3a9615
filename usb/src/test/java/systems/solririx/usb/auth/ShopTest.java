/*
 * Tests the shop pages and buying through MockMvc, plus the purchase names carried in a newly
 * issued token. Each test instance has its own run suffix, which is added to logins and
 * subscription names so they stay unique in a database that keeps earlier rows. The user method
 * creates a buyer and its session before each test, offer saves a subscription, and bought lists
 * this buyer's purchases of one subscription. The last test feeds a fresh token's authentication
 * to SecurityUtils.checkSubscription.
 */
package systems.solririx.usb.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;

import systems.solririx.usb.auth.client.utils.SecurityUtils;
import systems.solririx.usb.auth.client.utils.TokenProviderClient;
import systems.solririx.usb.auth.entity.Purchase;
import systems.solririx.usb.auth.entity.Subscription;
import systems.solririx.usb.auth.exception.SubscriptionNotExistsException;
import systems.solririx.usb.auth.repository.PurchaseRepo;
import systems.solririx.usb.auth.repository.SubscriptionRepo;
import systems.solririx.usb.auth.role_validator.TokenProvider;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;

/** The shop: subscriptions on offer, buying one (PurchaseService), purchases in the next token. */
class ShopTest extends UsbTestBase {
    @Autowired
    SubscriptionRepo subscriptions;
    @Autowired
    PurchaseRepo purchases;

    /**
     * nanoTime in base 36, for example 1234567890 becomes kf12oi; a new value for each test, since
     * JUnit creates an instance per test method by default.
     */
    final String run = Long.toString(System.nanoTime(), 36);
    String login;
    MockHttpSession user;
    Long userId;

    @BeforeEach
    void user() throws Exception {
        // The password pw used next must match what newLogin gives the login.
        login = newLogin("buyer" + run).getLogin();
        user = login(login, "pw");
        userId = users.findByLogin(login).orElseThrow().getId();
    }

    /**
     * Every offer costs 300 and lasts 30 days; the buy and purchase assertions depend on these
     * values.
     */
    Subscription offer(String name, boolean active, boolean multiple) {
        Subscription s = new Subscription();
        s.setName(name + run);
        s.setPrice(300L);
        s.setDurationInDays(30);
        s.setActive(active);
        s.setAllowMultiplePurchases(multiple);
        return subscriptions.save(s);
    }

    /**
     * Loads every purchase and filters in memory by this buyer's UserData id and the subscription
     * id.
     */
    List<Purchase> bought(Subscription s) {
        return purchases.findAll().stream().filter(p -> userId.equals(p.getUserDataId())
                && s.getId().equals(p.getPurchaseShopId())).collect(Collectors.toList());
    }

    @Test
    void shopOffersActiveSubscriptionsOnly() throws Exception {
        // the shop shows the first page only: keep earlier runs' offers out of it
        subscriptions.saveAll(subscriptions.findAll().stream().peek(s -> s.setActive(false)).collect(Collectors.toList()));
        // Only Gold is active; Old allows multiple purchases but is inactive, so it must not be
        // listed.
        Subscription gold = offer("Gold", true, false);
        offer("Old", false, true);
        mvc.perform(get("/auth/profile/shop").session(user)).andExpect(content().string(allOf(
                containsString("<td class=\"name\">Gold" + run + "</td>"), containsString("/auth/profile/shop/buy/" + gold.getId()),
                not(containsString("Old" + run)))));
        // Anonymous visitors are redirected to log in.
        mvc.perform(get("/auth/profile/shop")).andExpect(redirectedUrl("/client_login"));
    }

    @Test
    void buyPageShowsTheSubscriptionOrNotFound() throws Exception {
        Subscription gold = offer("Gold", true, false);
        mvc.perform(get("/auth/profile/shop/buy/" + gold.getId()).session(user)).andExpect(content().string(allOf(
                containsString("<span class=\"name\">Gold" + run + "</span>"), containsString("<td class=\"price\">300</td>"),
                containsString("<td class=\"duration\">30</td>"))));
        // No subscription has id Long.MAX_VALUE, so the page answers 404.
        mvc.perform(get("/auth/profile/shop/buy/" + Long.MAX_VALUE).session(user)).andExpect(status().isNotFound());
    }

    @Test
    void buyingRecordsAPurchaseAndShowsIt() throws Exception {
        Subscription gold = offer("Gold", true, false);
        // Taken before the request, so the due time computed on the server is later than this.
        long before = System.currentTimeMillis();
        mvc.perform(post("/auth/profile/shop/buy/" + gold.getId()).session(user)).andExpect(content().string(allOf(
                containsString("<title>Payment received</title>"), containsString("<td class=\"name\">Gold" + run + "</td>"))));
        Purchase p = bought(gold).get(0);
        assertThat(p.getPurchasePrice()).isEqualTo(300L);
        assertThat(p.getActive()).isTrue();
        assertThat(p.getPayed()).isNotNull();
        // 30 days is 2,592,000,000 ms; the extra 60,000 ms allows for time spent between before
        // and the server computing the due time.
        assertThat(p.getDue() - before).isBetween(30L * 86_400_000, 30L * 86_400_000 + 60_000);
    }

    @Test
    void checkPurchaseRefusesARepeatAndAnInactiveSubscription() throws Exception {
        // One active single-purchase offer, one inactive offer and one active offer allowing
        // repeats.
        Subscription once = offer("Once", true, false), old = offer("Old", false, true), multi = offer("Multi", true, true);
        String buy = "/auth/profile/shop/buy/";
        // All three purchases succeed, including the second purchase of multi.
        for (Subscription s : List.of(once, multi, multi)) {
            mvc.perform(post(buy + s.getId()).session(user)).andExpect(status().isOk());
        }
        for (Subscription s : List.of(once, old)) {
            // A second purchase of once and any purchase of the inactive offer both redirect back
            // with payment.failed.
            mvc.perform(post(buy + s.getId()).session(user)).andExpect(redirectedUrl(buy + s.getId() + "?message=payment.failed"));
        }
        assertThat(bought(once)).hasSize(1);
        assertThat(bought(multi)).hasSize(2);
        assertThat(bought(old)).isEmpty();
        // The buy page shows the payment.failed code as a readable message.
        mvc.perform(get(buy + old.getId() + "?message=payment.failed").session(user))
                .andExpect(content().string(containsString("<p class=\"message\">The payment failed</p>")));
    }

    @Test
    void nextTokenNamesUnexpiredPurchasesForCheckSubscription(@Autowired TokenProvider tokens,
                                                              @Autowired TokenProviderClient client,
                                                              @Autowired SecurityUtils utils) throws Exception {
        Subscription gold = offer("Gold", true, false), lapsed = offer("Lapsed", true, false);
        mvc.perform(post("/auth/profile/shop/buy/" + gold.getId()).session(user));
        mvc.perform(post("/auth/profile/shop/buy/" + lapsed.getId()).session(user));
        Purchase old = bought(lapsed).get(0);
        // Backdated 1 s into the past, so this purchase counts as expired.
        old.setDue(System.currentTimeMillis() - 1000);
        purchases.save(old);

        // the old token (made before the purchases) is no longer reused, so the next login gets a new one
        tokens.removeAuthToken(token(user), "DEFAULT");
        // A new login issues a new token, and the client resolves it to the authentication holding
        // the user data.
        UserTokenDTO dto = client.getAuthentication(token(login(login, "pw")));
        // Only the unexpired purchase is named; the lapsed one is left out.
        assertThat(dto.getUserData().getPurchases()).containsExactly(gold.getName());
        // checkSubscription reads the current authentication, so the DTO is installed in the
        // thread's context.
        SecurityContextHolder.getContext().setAuthentication(dto);
        try {
            // Passes although Other is not owned, so one owned name in the list is enough.
            utils.checkSubscription(List.of("Other", gold.getName()));
            assertThatThrownBy(() -> utils.checkSubscription(List.of(lapsed.getName())))
                    .isInstanceOf(SubscriptionNotExistsException.class);
        } finally {
            // Cleared in finally so the authentication never leaks to later tests on this thread.
            SecurityContextHolder.clearContext();
        }
    }

    /**
     * Reads the authentication that Spring Security stored in the session and casts it to
     * UserTokenDTO to get its token; this throws if the session holds no context or a different
     * authentication type.
     */
    static String token(MockHttpSession session) {
        return ((UserTokenDTO) ((SecurityContext) session.getAttribute(
                HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY)).getAuthentication()).getToken();
    }
}
