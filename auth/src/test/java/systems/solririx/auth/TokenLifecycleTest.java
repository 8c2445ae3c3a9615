/*
 * Tests the token lifecycle: refresh, logout, blocking, the v2 login answers, virtual logins and
 * the v2 password restore by mail. Users come from freshUser, which clears the blocked flag, so a
 * user blocked in one run can log in again in the next. Virtual logins are written to their
 * repository and log in as their owner, so owner and virtual tokens share one user id. Most calls
 * go through the local call overload, which adds AUTH_TYPE only when one is given.
 */
package systems.solririx.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.entity.VirtualLoginPassword;
import systems.solririx.auth.repository.ActiveTokensRepo;
import systems.solririx.auth.repository.LoginHistoryRepository;
import systems.solririx.auth.repository.UserDataRepository;
import systems.solririx.auth.repository.VirtualLoginPasswordRepo;
import systems.solririx.auth.util.PasswordService;

/** Refresh, logout, block, the v2 logins, virtual logins and the password restore by mail. */
class TokenLifecycleTest extends AuthTestBase {
    /**
     * Mails from restore are read from this server by recipient and subject.
     */
    @RegisterExtension
    static GreenMailExtension mail = greenMail();

    /** POST to scope "main" with an optional token, AUTH_TYPE and JSON body. */
    private ResultActions call(String path, String token, String type, Object body) throws Exception {
        MockHttpServletRequestBuilder request = post(path);
        // Without a type no AUTH_TYPE header is sent, which the password login calls below rely
        // on.
        if (type != null) request.header("AUTH_TYPE", type);
        return call(request, token, body);
    }

    private JsonNode answer(ResultActions result) throws Exception {
        // The status is checked before parsing, so a failed call fails on its status code rather
        // than on unreadable JSON.
        return json.readTree(result.andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    /** A user of scope "main" with ROLE_USER that is not blocked (a former run may have blocked it). */
    private UserData freshUser(String login, String password) {
        UserData user = user(login, password, "ROLE_USER");
        // user may return an existing row, so the flag is cleared and saved explicitly.
        user.setBlocked(false);
        return bean(UserDataRepository.class).save(user);
    }

    /** The virtual login of the owner, created once. */
    private void virtual(String login, String password, Long owner, boolean active) {
        VirtualLoginPasswordRepo repo = bean(VirtualLoginPasswordRepo.class);
        // The stored value is the PasswordService hash with the false flag, not the plain
        // password.
        String hash = bean(PasswordService.class).toPassword(password, false);
        // An existing row is found by login and hash and updated; otherwise a new one is created.
        VirtualLoginPassword v = repo.login(login, hash).orElseGet(VirtualLoginPassword::new);
        v.setLogin(login);
        v.setPassword(hash);
        v.setUserDataId(owner);
        // The active flag alone decides whether this virtual login may log in, as the last test
        // shows.
        v.setIsActive(active);
        repo.save(v);
    }

    @Test
    void refreshGivesANewPairAndRefusesUnknownOrClosedTokens() throws Exception {
        freshUser("rf-user", "rf-pass");
        JsonNode first = loggedIn("rf-user", "rf-pass");
        JsonNode next = answer(call("/api/v3/auth/refresh", null, null, Map.of("refreshToken", first.get("refreshToken").asText())));
        // Each refresh issues a new refresh token, with the roles again in the answer.
        assertThat(next.get("refreshToken").asText()).isNotEqualTo(first.get("refreshToken").asText());
        assertThat(next.get("token").asText()).isNotEmpty();
        assertThat(next.get("roles").toString()).contains("ROLE_USER");
        // An unknown refresh token answers 401 with RefreshTokenException.
        call("/api/v3/auth/refresh", null, null, Map.of("refreshToken", "unknown")).andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.error").value("RefreshTokenException"));
        // a logout closes the token's refresh token
        call("/api/v3/auth/logout", next.get("token").asText(), null, null).andExpect(status().isOk());
        // The refresh token of a logged-out token is refused with 401.
        call("/api/v3/auth/refresh", null, null, Map.of("refreshToken", next.get("refreshToken").asText()))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void logoutEndsTheTokenOnce() throws Exception {
        freshUser("lo-user", "lo-pass");
        String token = token("lo-user", "lo-pass");
        call("/api/v3/auth/logout", token, null, null).andExpect(status().isOk()).andExpect(content().string("true"));
        // The logged-out token stays in ActiveTokensRepo, only marked inactive.
        assertThat(bean(ActiveTokensRepo.class).findAll()).anyMatch(t -> t.getToken().equals(token) && !t.getActive());
        // A second logout with the same token is refused with LogoutException.
        call("/api/v3/auth/logout", token, null, null).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("LogoutException"));
    }

    @Test
    void blockMarksTheUserAndLogsAllItsTokensOut() throws Exception {
        UserData user = freshUser("bl-user", "bl-pass");
        virtual("bl-virtual", "bl-vpass", user.getId(), true);
        String token = token("bl-user", "bl-pass");
        Map<String, String> virtualLogin = Map.of("login", "bl-virtual", "password", "bl-vpass");
        // A virtual login before the block gives the owner a second token, which the block must
        // close as well.
        call("/api/v3/auth/login", null, "VIRTUAL", virtualLogin).andExpect(status().isOk());
        // Blocking needs more than the user's own token: it answers 403 for the user and 200 for
        // the admin.
        call("/api/v3/auth/block/" + user.getId(), token, null, null).andExpect(status().isForbidden());
        String admin = token("admin", "admin");
        call("/api/v3/auth/block/" + user.getId(), admin, null, null).andExpect(status().isOk()).andExpect(content().string("true"));

        assertThat(bean(UserDataRepository.class).findById(user.getId()).orElseThrow().getBlocked()).isTrue();
        // Every token with the owner's id must be inactive, the virtual login's token included.
        assertThat(bean(ActiveTokensRepo.class).findAll()).filteredOn(t -> t.getUserDataId().equals(user.getId()))
                .isNotEmpty().noneMatch(t -> t.getActive());
        // a later login, the user's token at hand, and a login with the user's virtual login are refused
        call("/api/v3/auth/login", token, null, Map.of("login", "bl-user", "password", "bl-pass")).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.error").value("UserIsBlockedException"));
        // The virtual login is refused as well, because it logs in as the now blocked owner.
        call("/api/v3/auth/login", null, "VIRTUAL", virtualLogin).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.error").value("UserIsBlockedException"));
    }

    @Test
    void v2LoginAnswersTheTokenAndRefreshToken() throws Exception {
        freshUser("v2-user", "v2-pass");
        // The v2 answer lists roles under roleList, while v3 uses roles.
        call("/api/v2/auth/login", null, null, Map.of("login", "v2-user", "password", "v2-pass")).andExpect(status().isOk())
                .andExpect(jsonPath("$.token").isNotEmpty()).andExpect(jsonPath("$.refreshToken").isNotEmpty())
                .andExpect(jsonPath("$.userData.login").value("v2-user")).andExpect(jsonPath("$.roleList[0]").value("ROLE_USER"));
        // An unknown login answers 404 in v2.
        call("/api/v2/auth/login", null, null, Map.of("login", "v2-nobody", "password", "x")).andExpect(status().isNotFound());
    }

    @Test
    void virtualLoginsLogInAsTheirOwner() throws Exception {
        UserData owner = freshUser("vo-user", "vo-pass");
        virtual("vo-virtual", "vo-vpass", owner.getId(), true);
        // Same password as the active one, so the only difference is the inactive flag.
        virtual("vo-off", "vo-vpass", owner.getId(), false);
        Map<String, String> on = Map.of("login", "vo-virtual", "password", "vo-vpass");
        Map<String, String> off = Map.of("login", "vo-off", "password", "vo-vpass");

        // Both the v2 endpoint and the v3 login with AUTH_TYPE VIRTUAL answer as the owner
        // vo-user.
        call("/api/v2/auth/authorize_virtual_user", null, null, on).andExpect(status().isOk())
                .andExpect(jsonPath("$.userData.login").value("vo-user")).andExpect(jsonPath("$.roleList[0]").value("ROLE_USER"));
        JsonNode v3 = answer(call("/api/v3/auth/login", null, "VIRTUAL", on));
        assertThat(v3.get("userData").get("login").asText()).isEqualTo("vo-user");
        assertThat(v3.get("roles").toString()).contains("ROLE_USER");
        String refresh = v3.get("refreshToken").asText();
        // All history rows for vo-user have type VIRTUAL, and one of them holds this refresh
        // token.
        assertThat(bean(LoginHistoryRepository.class).findAll()).filteredOn(h -> "vo-user".equals(h.getLogin()))
                .anyMatch(h -> refresh.equals(h.getRefreshToken()) && "VIRTUAL".equals(h.getAuthorizationType()))
                .allMatch(h -> "VIRTUAL".equals(h.getAuthorizationType()));
        // Refreshing with AUTH_TYPE VIRTUAL still answers as the owner.
        call("/api/v3/auth/refresh", null, "VIRTUAL", Map.of("refreshToken", refresh)).andExpect(status().isOk())
                .andExpect(jsonPath("$.userData.login").value("vo-user"));

        // The inactive virtual login is refused by both endpoints, in v3 with
        // VirtualUserAuthorizationException.
        call("/api/v2/auth/authorize_virtual_user", null, null, off).andExpect(status().isForbidden());
        call("/api/v3/auth/login", null, "VIRTUAL", off).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.error").value("VirtualUserAuthorizationException"));
    }

    @Test
    void restoreMailsANewPasswordThatLogsIn() throws Exception {
        UserData user = freshUser("rs-user@example.org", "rs-pass");
        // a user written without a language gets en, whose template ships
        user.setPreferredLanguage(null);
        bean(UserDataRepository.class).save(user);
        // Reading the user back shows the stored language was set to en.
        assertThat(bean(UserDataRepository.class).findById(user.getId()).orElseThrow().getPreferredLanguage()).isEqualTo("en");

        mvc.perform(post("/api/v2/auth/restore/rs-user@example.org")).andExpect(status().isOk())
                .andExpect(content().string("A new password was sent to your e-mail"));
        // The mailed password logs in, and the old one no longer does.
        login("rs-user@example.org", lastMail(mail, "rs-user@example.org", "Your new password", "<b>(.+?)</b>")).andExpect(status().isOk());
        login("rs-user@example.org", "rs-pass").andExpect(status().isForbidden());
        // An unknown login answers 404, and no mail is expected for it.
        mvc.perform(post("/api/v2/auth/restore/rs-nobody")).andExpect(status().isNotFound());
    }
}
