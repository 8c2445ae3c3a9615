/*
 * Exercises sign-up, the welcome page, the admin dashboard, profile view, edit and photo, and
 * password restore through MockMvc. Mail is caught by a GreenMail SMTP server registered as a
 * JUnit extension. Text messages are appended to an outbox file whose path is set as a system
 * property in the static block, so it is in place before any test runs. Each test signs up a fresh
 * user with a random e-mail, so tests neither share accounts nor collide with rows left from
 * earlier runs.
 */
package systems.solririx.usb.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.twilio.Twilio;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.entity.Purchase;
import systems.solririx.usb.auth.entity.Subscription;
import systems.solririx.usb.auth.repository.PurchaseRepo;
import systems.solririx.usb.auth.repository.SubscriptionRepo;
import systems.solririx.usb.auth.role_validator.entity.UserRole;

/** Sign-up, welcome, admin dashboard, profile view/edit/photo and password restore. */
class ProfilePagesTest extends UsbTestBase {
    /**
     * Under target; the restore test reads text messages back from this file.
     */
    static final Path OUTBOX = Path.of("target", "twilio-outbox-test.txt");

    static {
        // The property named by Twilio.OUTBOX_SETTING points message output at OUTBOX.
        System.setProperty(Twilio.OUTBOX_SETTING, OUTBOX.toString());
    }

    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(
            Integer.parseInt(System.getenv().getOrDefault("GREENMAIL_PORT", "3025")), "127.0.0.1", "smtp"));

    /** Signs a new user up through the registration form; returns its e-mail (= login). */
    String register() throws Exception {
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.local";
        mvc.perform(post("/register/save").param("email", email).param("name", "Test User").param("password", "pw-1"))
                .andExpect(redirectedUrl("/client_login"));
        return email;
    }

    @Test
    void registrationStoresTheLoginItsUserDataAndTheAutoRoles() throws Exception {
        mvc.perform(get("/register/add")).andExpect(content().string(allOf(containsString("name=\"email\""),
                containsString("name=\"name\""), containsString("name=\"password\""))));
        String email = register();
        // The stored password equals passwords.toPassword of the plain one, not the plain text.
        assertThat(logins.findByLogin(email).orElseThrow().getPassword()).isEqualTo(passwords.toPassword("pw-1"));
        UserData data = users.findByLogin(email).orElseThrow();
        assertThat(data.getEmail()).isEqualTo(email);
        assertThat(data.getName()).isEqualTo("Test User");
        // Only the auto-apply role is granted, so exactly ROLE_USER.
        assertThat(passwords.getRoles(logins.findByLogin(email).get()).stream().map(UserRole::getRole))
                .containsExactly("ROLE_USER");
        mvc.perform(get("/register/list").session(login(email, "pw-1"))).andExpect(status().isOk())
                .andExpect(content().string(containsString("<title>Welcome</title>")));
        // the sign-up is open to anyone, an edit (a form with an id) is not
        mvc.perform(post("/register/save").param("id", logins.findByLogin(email).get().getId().toString())
                .param("email", email).param("name", "X").param("password", "stolen")).andExpect(redirectedUrl("/client_login"));
        // The password is unchanged, which proves the post carrying an id changed nothing, even
        // though it got the same redirect as a sign-up.
        assertThat(logins.findByLogin(email).orElseThrow().getPassword()).isEqualTo(passwords.toPassword("pw-1"));

        // user data that cannot be saved (its login is taken) fails the sign-up and keeps no account
        UserData taken = new UserData();
        // The prefix keeps this login unique yet distinct from the registered e-mail.
        taken.setLogin("taken-" + email);
        users.save(taken);
        // Signing up with the taken login fails with the registration.failed message code.
        mvc.perform(post("/register/save").param("email", taken.getLogin()).param("name", "X").param("password", "pw-1"))
                .andExpect(redirectedUrl("/register/add?message=registration.failed"));
        // No login record remains, so a failed sign-up does not leave a half-created account.
        assertThat(logins.findByLogin(taken.getLogin())).isEmpty();
    }

    @Test
    void welcomeShowsLoginRolesPurchasesAndThreeCrumbs(@Autowired SubscriptionRepo subscriptions,
                                                       @Autowired PurchaseRepo purchases) throws Exception {
        String email = register();
        // The UserData id, not the login id; the profile link on the welcome page uses it.
        Long id = users.findByLogin(email).orElseThrow().getId();
        Subscription gold = new Subscription();
        gold.setName("Gold plan");
        gold = subscriptions.save(gold);
        Purchase purchase = new Purchase();
        purchase.setUserDataId(id);
        // purchaseShopId links the purchase to the subscription, and userDataId links it to the
        // user.
        purchase.setPurchaseShopId(gold.getId());
        purchases.save(purchase);
        // The page must show the login, role, purchased subscription name, the three links and the
        // default photo.
        mvc.perform(get("/").session(login(email, "pw-1"))).andExpect(content().string(allOf(
                containsString("<strong class=\"user\">" + email + "</strong>"), containsString("<li>ROLE_USER</li>"),
                containsString("<li>Gold plan</li>"), containsString("href=\"/auth/profile/view/" + id + "\""),
                containsString("href=\"/auth/profile/shop\""), containsString("href=\"/auth/vlp/list\""),
                containsString("src=\"/images/profile_photo.png\""))));
    }

    @Test
    void adminDashboardCountsAndListsForAdminsOnly() throws Exception {
        String email = register();
        // The count must equal users.count() at that moment, and the newly registered e-mail must
        // be listed.
        mvc.perform(get("/admin").session(login("admin", "admin"))).andExpect(status().isOk())
                .andExpect(content().string(allOf(containsString("class=\"countUsers\">" + users.count() + "<"),
                        containsString(">" + email + "</a>"))));
        // A user without the admin role gets 403.
        mvc.perform(get("/admin").session(login(email, "pw-1"))).andExpect(status().isForbidden());
    }

    @Test
    void profileIsShownToItsOwnerAndAdminsOnly() throws Exception {
        String email = register();
        Long id = users.findByLogin(email).orElseThrow().getId();
        MockHttpSession session = login(email, "pw-1");
        // A profile can also be looked up by login instead of by id.
        String page = mvc.perform(get("/auth/profile/view/login/" + email).session(session)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // The password change link carries the login record's id, which is a different id from the
        // UserData id used in the profile URL.
        assertThat(page).contains("<td class=\"name\">Test User</td>", "otpauth://totp/",
                "/auth/change_password/edit/" + logins.findByLogin(email).get().getId());
        // Admins may view another user's profile.
        mvc.perform(get("/auth/profile/view/" + id).session(login("admin", "admin"))).andExpect(status().isOk());
        // An id other than the user's own is refused for a non-admin.
        mvc.perform(get("/auth/profile/view/1").session(session)).andExpect(status().isForbidden());
        // Without a session, the request is sent to the login page rather than refused.
        mvc.perform(get("/auth/profile/view/" + id)).andExpect(redirectedUrl("/client_login"));
    }

    @Test
    void profileEditSavesOwnDataOnly() throws Exception {
        String email = register();
        Long id = users.findByLogin(email).orElseThrow().getId();
        MockHttpSession session = login(email, "pw-1");
        mvc.perform(get("/auth/profile/edit/" + id).session(session))
                .andExpect(content().string(containsString("name=\"phone\"")));
        // Phone and imagePath are sent empty; the phone check below shows an empty value is stored
        // as null.
        mvc.perform(post("/auth/profile/save").session(session).param("id", id.toString()).param("login", email)
                .param("name", "Renamed").param("email", email).param("phone", "").param("imagePath", ""))
                .andExpect(redirectedUrl("/auth/profile/view/" + id));
        UserData data = users.findById(id).orElseThrow();
        assertThat(data.getName()).isEqualTo("Renamed");
        assertThat(data.getPhone()).isNull();
        // Editing another id is refused, just as viewing it is.
        mvc.perform(get("/auth/profile/edit/1").session(session)).andExpect(status().isForbidden());
    }

    @Test
    void photoIsSetOnOwnProfileOnly() throws Exception {
        String email = register();
        Long id = users.findByLogin(email).orElseThrow().getId();
        MockHttpSession session = login(email, "pw-1");
        // The response JSON echoes the new imagePath.
        mvc.perform(post("/api/v2/auth/profile/update/photo/" + id).param("url", "/images/me.png").session(session))
                .andExpect(jsonPath("$.imagePath").value("/images/me.png"));
        // The welcome page picks up the new photo instead of the default one.
        mvc.perform(get("/").session(session)).andExpect(content().string(containsString("src=\"/images/me.png\"")));
        // Setting the photo of another id gets 403.
        mvc.perform(post("/api/v2/auth/profile/update/photo/1").param("url", "/x.png").session(session))
                .andExpect(status().isForbidden());
    }

    @Test
    void restoreSendsANewPasswordByMailOrByPhone() throws Exception {
        // The restore page points at the restore API.
        mvc.perform(get("/auth/profile/restore")).andExpect(content().string(containsString("/api/v2/auth/restore/")));
        String email = register();
        // With no phone on the account, the new password goes by e-mail.
        mvc.perform(post("/api/v2/auth/restore/" + email))
                .andExpect(content().string("A new password was sent to your e-mail"));
        // The e-mail address is unique, so the first message for it is this reset; the test relies
        // on the new password being the last 8 characters of the trimmed body.
        String body = GreenMailUtil.getBody(mail.getReceivedMessagesForDomain(email)[0]).trim();
        String byMail = body.substring(body.length() - 8);
        // The old password stops working once the new one is issued.
        mvc.perform(post("/login").param("login", email).param("password", "pw-1"))
                .andExpect(redirectedUrl("/client_login?message=user_not_found"));
        mvc.perform(post("/login").param("login", email).param("password", byMail)).andExpect(redirectedUrl("/"));

        UserData data = users.findByLogin(email).orElseThrow();
        // The phone is built from the id, for example id 42 gives +155542, so the filter below
        // only matches this user's messages.
        data.setPhone("+1555" + data.getId());
        users.save(data);
        // Once a phone is set, restore sends to the phone instead of e-mail.
        mvc.perform(post("/api/v2/auth/restore/" + email))
                .andExpect(content().string("A new password was sent to your phone"));
        // The outbox file is never cleared here, so lines are filtered by this phone and its
        // message prefix.
        List<String> sms = Files.readAllLines(OUTBOX).stream()
                .filter(l -> l.startsWith(data.getPhone() + "\tNew password: ")).collect(Collectors.toList());
        // The last matching line is the newest message, and its last 8 characters are the
        // password.
        String byPhone = sms.get(sms.size() - 1).substring(sms.get(sms.size() - 1).length() - 8);
        mvc.perform(post("/login").param("login", email).param("password", byPhone)).andExpect(redirectedUrl("/"));

        // An unknown login gets 404.
        mvc.perform(post("/api/v2/auth/restore/nobody-" + email)).andExpect(status().isNotFound());
    }
}
