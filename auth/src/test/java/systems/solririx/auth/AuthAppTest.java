package systems.solririx.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import systems.solririx.auth.entity.LoginHistory;
import systems.solririx.auth.repository.ActiveTokensRepo;
import systems.solririx.auth.repository.LoginHistoryRepository;
import systems.solririx.auth.repository.RefreshTokenRepository;
import systems.solririx.auth.service.AuthScopeService;
import systems.solririx.auth.util.PasswordService;
import systems.solririx.shared.scopes.model.ScopeModel;

/** The start of the program, the login to a scope, its refusals, the role check, the password helper. */
class AuthAppTest extends AuthTestBase {

    @Test
    void startsWithTheSeedData() {
        ScopeModel main = bean(AuthScopeService.class).findByName(SCOPE, null, true);
        assertThat(main.getSecretKey()).hasSizeGreaterThanOrEqualTo(32);
        Long admin = bean(systems.solririx.auth.service.ProfilePageService.class).findByLogin("admin").orElseThrow().getId();
        assertThat(bean(AuthScopeService.class).findByName(SCOPE, admin, false)).isNotNull();
    }

    @Test
    void logsTheAdminInToTheScope() throws Exception {
        login("admin", "admin").andExpect(status().isOk()).andExpect(jsonPath("$.scope").value(SCOPE))
                .andExpect(jsonPath("$.roles.length()").value(2));
        JsonNode answer = loggedIn("admin", "admin");
        assertThat(answer.get("roles").toString()).contains("ROLE_ADMIN", "ROLE_USER");
        assertThat(answer.get("due").asLong()).isGreaterThan(System.currentTimeMillis());
        String token = answer.get("token").asText();
        String refresh = answer.get("refreshToken").asText();
        assertThat(bean(ActiveTokensRepo.class).findAll()).anyMatch(t -> t.getToken().equals(token) && t.getActive()
                && refresh.equals(t.getRefreshToken().getRefreshToken()));
        assertThat(bean(RefreshTokenRepository.class).findAll()).anyMatch(t -> t.getRefreshToken().equals(refresh) && t.getActive());
        assertThat(bean(LoginHistoryRepository.class).findAll()).extracting(LoginHistory::getRefreshToken).contains(refresh);
    }

    @Test
    void refusesWrongPasswordAndMissingScope() throws Exception {
        login("admin", "wrong").andExpect(status().isForbidden())
                .andExpect(jsonPath("$.error").value("AuthorizationFailedException"));
        mvc.perform(post("/api/v3/auth/login").contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(new LoginPasswordBody("admin", "admin"))))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("global.exceptions.failed_determine_scope"));
    }

    @Test
    void serversListNeedsTheAdminRole() throws Exception {
        String admin = loggedIn("admin", "admin").get("token").asText();
        mvc.perform(get("/api/v2/auth/servers/list").header("Authorization", "Bearer " + admin).header("AUTH_SCOPE", SCOPE))
                .andExpect(status().isOk()).andExpect(jsonPath("$").isArray());
        mvc.perform(get("/api/v2/auth/servers/list").header("AUTH_SCOPE", SCOPE)).andExpect(status().isUnauthorized());
        user("plain-user", "plain-pass", "ROLE_USER");
        String plain = loggedIn("plain-user", "plain-pass").get("token").asText();
        mvc.perform(get("/api/v2/auth/servers/list").header("Authorization", "Bearer " + plain).header("AUTH_SCOPE", SCOPE))
                .andExpect(status().isForbidden()).andExpect(jsonPath("$.error").value("RolesNotFoundForTokenException"));
    }

    @Test
    void passwordServiceMainPrintsTheAdminHash() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            PasswordService.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertThat(printed.toString().trim()).isEqualTo("7a1457e46e1aa272fb0c7586901befb7");
    }
}
