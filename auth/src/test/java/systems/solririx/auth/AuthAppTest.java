/*
 * Checks the running program end to end: the seed data of scope main, a login and the token rows
 * it stores, refused logins, the ROLE_ADMIN check of the servers list, rejection of a token whose
 * signature was replaced, and the output of PasswordService.main. Requests go through the helpers
 * of AuthTestBase, which send AUTH_SCOPE main.
 */
package systems.solririx.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import systems.solririx.auth.client.required.TokenProviderClient;
import systems.solririx.auth.entity.LoginHistory;
import systems.solririx.auth.repository.ActiveTokensRepo;
import systems.solririx.auth.repository.LoginHistoryRepository;
import systems.solririx.auth.repository.RefreshTokenRepository;
import systems.solririx.auth.service.AuthScopeService;
import systems.solririx.auth.util.PasswordService;
import systems.solririx.shared.entity.TokenData;
import systems.solririx.shared.scopes.model.ScopeModel;

/** The start of the program, the login to a scope, its refusals, the role check, the password helper. */
class AuthAppTest extends AuthTestBase {

    @Test
    void startsWithTheSeedData() {
        // With fullAccess no user is needed; with admin's id and no fullAccess, main must be among
        // the scopes admin may see.
        ScopeModel main = bean(AuthScopeService.class).findByName(SCOPE, null, true);
        assertThat(main.getSecretKey()).hasSizeGreaterThanOrEqualTo(32);
        assertThat(bean(AuthScopeService.class).findByName(SCOPE, profile("admin").getId(), false)).isNotNull();
    }

    @Test
    void logsTheAdminInToTheScope() throws Exception {
        // The admin holds exactly two roles of main.
        login("admin", "admin").andExpect(status().isOk()).andExpect(jsonPath("$.scope").value(SCOPE))
                .andExpect(jsonPath("$.roles.length()").value(2));
        JsonNode answer = loggedIn("admin", "admin");
        assertThat(answer.get("roles").toString()).contains("ROLE_ADMIN", "ROLE_USER");
        // due is an epoch-millisecond time that lies in the future.
        assertThat(answer.get("due").asLong()).isGreaterThan(System.currentTimeMillis());
        String token = answer.get("token").asText();
        String refresh = answer.get("refreshToken").asText();
        // The login stores an active token row linked to its refresh token, an active
        // refresh-token row, and a login-history entry carrying the refresh token.
        assertThat(bean(ActiveTokensRepo.class).findAll()).anyMatch(t -> t.getToken().equals(token) && t.getActive()
                && refresh.equals(t.getRefreshToken().getRefreshToken()));
        assertThat(bean(RefreshTokenRepository.class).findAll()).anyMatch(t -> t.getRefreshToken().equals(refresh) && t.getActive());
        assertThat(bean(LoginHistoryRepository.class).findAll()).extracting(LoginHistory::getRefreshToken).contains(refresh);
    }

    @Test
    void refusesWrongPasswordAndMissingScope() throws Exception {
        login("admin", "wrong").andExpect(status().isForbidden())
                .andExpect(jsonPath("$.error").value("AuthorizationFailedException"));
        // Sent with mvc.perform instead of call, so no AUTH_SCOPE header is set and the scope
        // cannot be determined, giving 400.
        mvc.perform(post("/api/v3/auth/login").contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(new LoginPasswordBody("admin", "admin"))))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("global.exceptions.failed_determine_scope"));
    }

    @Test
    void serversListNeedsTheAdminRole() throws Exception {
        call(get("/api/v2/auth/servers/list"), token("admin", "admin"), null)
                .andExpect(status().isOk()).andExpect(jsonPath("$").isArray());
        call(get("/api/v2/auth/servers/list"), null, null).andExpect(status().isUnauthorized());
        // plain-user holds only ROLE_USER, so the servers list answers 403 with
        // RolesNotFoundForTokenException.
        call(get("/api/v2/auth/servers/list"), token("plain-user", "plain-pass", "ROLE_USER"), null)
                .andExpect(status().isForbidden()).andExpect(jsonPath("$.error").value("RolesNotFoundForTokenException"));
        String token = token("admin", "admin");
        // Keeps the token up to and including its last dot and replaces the rest with filler, so
        // the signature no longer matches and validateToken returns null.
        String forged = token.substring(0, token.lastIndexOf('.') + 1) + "x".repeat(43);
        assertThat(bean(TokenProviderClient.class).validateToken(new TokenData(SCOPE, forged))).isNull();
    }

    @Test
    void passwordServiceMainPrintsTheAdminHash() throws Throwable {
        // printed captures System.out while main runs without arguments; the trimmed output must
        // equal this fixed value.
        assertThat(printed(() -> PasswordService.main(new String[0])).trim()).isEqualTo("7a746015f341b9d6371a556a765c8816");
    }
}
