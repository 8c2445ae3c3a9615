/*
 * Drives the token REST endpoints end to end through MockMvc and checks their effects in the
 * repositories. Tests share one database, so they compare counts against a baseline and recreate
 * or reset the rest-user they need. The scenarios cover token issue and reuse, logout closing the
 * stored ActiveToken, and v3 login delegation by AUTH-TYPE header and session. They also cover
 * blocking with its role check, refusal of an expired token, and the published API docs.
 */
package systems.solririx.usb.auth;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import com.jayway.jsonpath.JsonPath;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.client.utils.TokenProviderClient;
import systems.solririx.usb.auth.entity.ActiveToken;
import systems.solririx.usb.auth.repository.ActiveTokensRepo;
import systems.solririx.usb.auth.repository.LoginHistoryRepository;
import systems.solririx.usb.auth.role_validator.entity.UserRole;
import systems.solririx.usb.auth.role_validator.entity.UserTokenDTO;
import systems.solririx.usb.auth.service.RoleServiceImpl;

/** The token REST API (/api/v2/auth, /api/v3/auth), its errors as JSON, and the API docs. */
class AuthApiTest extends UsbTestBase {
    @Autowired
    ActiveTokensRepo tokens;
    @Autowired
    LoginHistoryRepository history;
    @Autowired
    RoleServiceImpl roles;
    @Autowired
    TokenProviderClient tokenClient;
    @Value("${awiso.security.secret}")
    String secret;

    /**
     * Posts the credentials as JSON to the given endpoint; unlike the inherited login(login,
     * password), it returns the result actions rather than a session.
     */
    private ResultActions login(MockHttpServletRequestBuilder request, String login, String password) throws Exception {
        return mvc.perform(request.contentType(APPLICATION_JSON).content(credentials(login, password)));
    }

    /**
     * Logs in over v2 and pulls the token out of the response body, failing the test on any status
     * but 200.
     */
    private String token(String login, String password) throws Exception {
        return JsonPath.read(login(post("/api/v2/auth/login"), login, password).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(), "$.token");
    }

    /**
     * Blocks the given user data id, authenticated only by the bearer token, so the token's roles
     * decide the outcome.
     */
    private ResultActions block(Long userDataId, String token) throws Exception {
        return mvc.perform(post("/api/v3/auth/block/" + userDataId).header("Authorization", "Bearer " + token));
    }

    /** A user with the sign-up roles only (ROLE_USER), made once and unblocked for each test. */
    private UserData user() {
        if (logins.findByLogin("rest-user").isEmpty()) {
            LoginPassword lp = new LoginPassword();
            lp.setLogin("rest-user");
            // Stored as a hash through the same PasswordService that authorize uses, so logging in
            // with rest-pass matches.
            lp.setPassword(passwords.toPassword("rest-pass"));
            roles.applyRolesToUser(logins.save(lp));
        }
        // orElseGet covers a database where the login exists without user data; the fields are
        // then set on either instance, and blocked is cleared to undo an earlier block test.
        UserData user = users.findByLogin("rest-user").orElseGet(UserData::new);
        user.setLogin("rest-user");
        user.setEmail("rest-user@localhost");
        user.setBlocked(false);
        return users.save(user);
    }

    @Test
    void restLoginGivesAClaimedTokenReusedUntilLogout() throws Exception {
        // Baseline, since other tests also write history rows.
        long rows = history.count();
        String first = token("admin", "admin");
        UserTokenDTO claims = tokenClient.getAuthentication(first);
        UserData admin = users.findByLogin("admin").orElseThrow();
        assertThat(claims.getUserData().getId()).isEqualTo(admin.getId());
        assertThat(claims.getUserData().getEmail()).isEqualTo("admin@localhost");
        assertThat(claims.getUserData().getLogin()).isEqualTo("admin");
        assertThat(claims.getRoleList().stream().map(UserRole::getRole).collect(Collectors.toList())).contains("ROLE_ADMIN", "ROLE_USER");
        // A second login while the first token is active returns the same token string, while
        // history still grows by one row per login, two in all.
        assertThat(token("admin", "admin")).isEqualTo(first);
        assertThat(history.count()).isEqualTo(rows + 2);
        ActiveToken stored = tokens.findFirstByTokenAndActiveIsTrueAndType(first, "DEFAULT").orElseThrow();

        // Logout answers true and marks the stored row inactive with a closing time, keeping the
        // row.
        mvc.perform(post("/api/v3/auth/logout").header("Authorization", "Bearer " + first)).andExpect(content().string("true"));
        ActiveToken closed = tokens.findById(stored.getId()).orElseThrow();
        assertThat(closed.getActive()).isFalse();
        assertThat(closed.getClosed()).isNotNull();
        // Once closed, the same token cannot log out again: 400 with error LogoutException.
        mvc.perform(post("/api/v3/auth/logout").header("Authorization", "Bearer " + first))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("LogoutException"));
        String next = token("admin", "admin");
        // After logout, a fresh login makes a new ActiveToken row rather than reopening the closed
        // one.
        assertThat(tokens.findFirstByTokenAndActiveIsTrueAndType(next, "DEFAULT").orElseThrow().getId()).isNotEqualTo(stored.getId());

        // A wrong password is 403 with AuthorizationFailedException, whose message is the login,
        // as UserServiceImpl builds it.
        login(post("/api/v2/auth/login"), "admin", "wrong").andExpect(status().isForbidden())
                .andExpect(jsonPath("$.error").value("AuthorizationFailedException")).andExpect(jsonPath("$.message").value("admin"));
    }

    @Test
    void v3LoginPicksTheDelegatorByAuthType() throws Exception {
        token("admin", "admin"); // an active token, so the v3 login below reuses it
        // The first v3 call reports revalidated false; its request session is kept for the next
        // call.
        MockHttpSession session = (MockHttpSession) login(post("/api/v3/auth/login"), "admin", "admin").andExpect(status().isOk())
                .andExpect(jsonPath("$.dto.userData.login").value("admin")).andExpect(jsonPath("$.revalidated").value(false))
                .andReturn().getRequest().getSession();
        // the session's login is validated again instead of logging in anew
        login(post("/api/v3/auth/login").session(session), "admin", "admin").andExpect(status().isOk())
                .andExpect(jsonPath("$.revalidated").value(true));
        login(post("/api/v3/auth/login").header("AUTH-TYPE", "DEFAULT"), "admin", "admin")
                .andExpect(status().isOk()).andExpect(jsonPath("$.dto.token").isNotEmpty());
        // An unknown AUTH-TYPE is refused with 403 and AuthorizationInvalidDelegator naming the
        // type.
        login(post("/api/v3/auth/login").header("AUTH-TYPE", "OTHER"), "admin", "admin").andExpect(status().isForbidden())
                .andExpect(jsonPath("$.error").value("AuthorizationInvalidDelegator"))
                .andExpect(jsonPath("$.message").value(containsString("auth type not supported : OTHER")));
    }

    @Test
    void adminBlocksAUserAndClosesItsTokens() throws Exception {
        UserData user = user();
        // Logging in gives rest-user an active token for the block to close.
        token("rest-user", "rest-pass");
        assertThat(tokens.findAllByUserDataIdAndActiveIsTrue(user.getId())).isNotEmpty();
        // The admin's token carries ROLE_ADMIN, as the first test asserts, so the block succeeds
        // and answers true.
        block(user.getId(), token("admin", "admin")).andExpect(status().isOk()).andExpect(content().string("true"));
        assertThat(users.findById(user.getId()).orElseThrow().getBlocked()).isTrue();
        // After the block, no active token is left for that user data.
        assertThat(tokens.findAllByUserDataIdAndActiveIsTrue(user.getId())).isEmpty();
    }

    @Test
    void roleCheckRefusesAUserWithoutTheRole() throws Exception {
        UserData user = user();
        UserData admin = users.findByLogin("admin").orElseThrow();
        // rest-user lacks ROLE_ADMIN, so the REST call is 403 with the role message and the admin
        // stays unblocked.
        block(admin.getId(), token("rest-user", "rest-pass")).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message").value("Role ROLE_ADMIN not assigned to user"));
        assertThat(users.findById(admin.getId()).orElseThrow().getBlocked()).isFalse();
        // a page user gets the error page with the message, never a stack trace
        mvc.perform(get("/admin").session(login("rest-user", "rest-pass"))).andExpect(status().isForbidden())
                .andExpect(content().string(containsString("Role ROLE_ADMIN not assigned to user")))
                .andExpect(content().string(not(containsString("Exception"))));
        assertThat(user.getBlocked()).isFalse();
    }

    @Test
    void expiredTokenIsRefused() throws Exception {
        UserData admin = users.findByLogin("admin").orElseThrow();
        // Expired 60 000 ms before now and signed with the key built from awiso.security.secret;
        // hmacShaKeyFor rejects keys under 256 bits, so that secret must be at least 32 UTF-8
        // bytes.
        String expired = Jwts.builder().claim("groups", List.of("ROLE_ADMIN")).claim("user_id", admin.getId())
                .setExpiration(new Date(System.currentTimeMillis() - 60_000))
                .signWith(Keys.hmacShaKeyFor(secret.getBytes(UTF_8))).compact();
        // validateToken answers null rather than throwing for the expired token.
        assertThat(tokenClient.validateToken(expired)).isNull();
        // The two endpoints report the same expired token differently: 401
        // AuthorizationNotFoundException for block, 401 ExpiredJwtException for the virtual list.
        block(admin.getId(), expired).andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.error").value("AuthorizationNotFoundException"));
        mvc.perform(get("/api/v2/auth/virtual/my").header("Authorization", "Bearer " + expired))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.error").value("ExpiredJwtException"));
    }

    @Test
    void apiDocsListTheRestEndpoints() throws Exception {
        // The API docs list REST paths, including the templated block path, but not the
        // /client_login page.
        mvc.perform(get("/v2/api-docs")).andExpect(status().isOk())
                .andExpect(jsonPath("$.paths['/api/v2/auth/login']").exists())
                .andExpect(jsonPath("$.paths['/api/v3/auth/block/{user}']").exists())
                .andExpect(jsonPath("$.paths['/client_login']").doesNotExist());
    }
}
