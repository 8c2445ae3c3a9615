/*
 * Checks directory logins in a fixed order. Before each test a directory is started on its own
 * port, and an active LDAP ServerConfig pointing at it is stored. A v3 login with AUTH_TYPE LDAP
 * is then authenticated against that directory. The login fills the local profile from the
 * directory and records the issued token. After each test the config is deleted and the directory
 * closed, in that order.
 */
package systems.solririx.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.repository.LoginHistoryRepository;
import systems.solririx.auth.repository.UserDataRepository;
import systems.solririx.shared.servers.model.ServerConfig;
import systems.solririx.shared.servers.providers.ServerTypeProvider;
import systems.solririx.shared.servers.repository.ServerConfigRepo;
import systems.solririx.stubs.ldap.LdapStub;

/** Logins against the directory stand-in (stubs/ldap), pointed at by an active LDAP ServerConfig. */
class LdapLoginTest extends AuthTestBase {
    /**
     * Opened fresh in each test by startDirectory and closed again in stopDirectory.
     */
    LdapStub ldap;
    /**
     * Holds the persisted config, so teardown and the second test can update or delete that same
     * row.
     */
    ServerConfig config;

    @BeforeEach
    void startDirectory() throws Exception {
        // The real listening port is read back through getListenPort below rather than assumed.
        ldap = LdapStub.start(0);
        config = new ServerConfig();
        config.setHost("127.0.0.1");
        config.setPort(ldap.getListenPort());
        config.setUserName(LdapStub.SERVICE_USER);
        config.setPassword(LdapStub.SERVICE_PASSWORD);
        // The directory's base DN is passed through the config's generic server parameter.
        config.setServerParam(LdapStub.BASE_DN);
        config.setType(ServerTypeProvider.LDAP);
        config.setActive(true);
        // The returned entity replaces the local one, so the later save and delete act on the
        // stored row with its id.
        config = bean(ServerConfigRepo.class).save(config);
    }

    @AfterEach
    void stopDirectory() {
        bean(ServerConfigRepo.class).delete(config); // other tests log in by password
        ldap.close();
    }

    private ResultActions ldapLogin(String password) throws Exception {
        // Sends the fixed account jdoe with the directory's domain, so each call differs only in
        // the password tried.
        return mvc.perform(post("/api/v3/auth/login").header("AUTH_SCOPE", SCOPE).header("AUTH_TYPE", "LDAP")
                .contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("login", "jdoe", "password", password, "domain", LdapStub.DOMAIN))));
    }

    @Test
    void directoryMemberOfTheScopeLogsIn() throws Exception {
        // The local password deliberately differs from the directory one, so a successful login
        // shows the directory password was checked and not the local hash.
        UserData user = user("jdoe", "not-the-directory-password");
        String answer = ldapLogin("Doe#Pass1").andExpect(status().isOk()).andExpect(jsonPath("$.scope").value(SCOPE))
                .andExpect(jsonPath("$.userData.name").value("John Doe"))
                .andExpect(jsonPath("$.userData.email").value("john.doe@example.local"))
                .andReturn().getResponse().getContentAsString();
        // Reloads the user from the repository, showing that the login wrote the directory's phone
        // into the stored profile.
        assertThat(bean(UserDataRepository.class).findById(user.getId()).orElseThrow().getPhone()).isEqualTo("+15550100001");
        String issued = json.readTree(answer).get("token").asText();
        // The history row must carry both the issued token and the id of the local user that the
        // directory account mapped to.
        assertThat(bean(LoginHistoryRepository.class).findAll())
                .anyMatch(h -> issued.equals(h.getToken()) && user.getId().equals(h.getUserDataId()));
        // Logout is sent with the same AUTH_TYPE and answers the literal body true.
        call(post("/api/v3/auth/logout").header("AUTH_TYPE", "LDAP"), issued, null).andExpect(content().string("true"));

        // A wrong directory password is refused with 403 and the AuthorizationFailedException
        // error name.
        ldapLogin("wrong").andExpect(status().isForbidden()).andExpect(jsonPath("$.error").value("AuthorizationFailedException"));
        // While an active LDAP config exists, a normal password login is refused even with the
        // correct admin credentials.
        login("admin", "admin").andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message").value("LDAP CONFIG is active. Default authorization is not possible"));
    }

    @Test
    void testEndpointPrintsTheAccountFoundWithTheServiceAccount() throws Throwable {
        // The endpoint answers 200 with an empty body and writes the found entry to output
        // instead, so the attributes are checked on the captured printout.
        assertThat(printed(() -> mvc.perform(get("/api/v2/auth/test").contentType(MediaType.APPLICATION_JSON).content("{\"login\":\"mbrown\"}"))
                .andExpect(status().isOk()).andExpect(content().string(""))))
                .contains("givenName: Mark", "mail: mark.brown@example.local");
        // The flag is saved through the repository, not only set on the object, so the request
        // below runs against the stored inactive config.
        config.setActive(false);
        bean(ServerConfigRepo.class).save(config);
        ldap.close(); // an inactive config is not contacted at all
        // Expects the same empty 200 as before, now with the directory already closed.
        mvc.perform(get("/api/v2/auth/test").contentType(MediaType.APPLICATION_JSON).content("{\"login\":\"mbrown\"}"))
                .andExpect(status().isOk()).andExpect(content().string(""));
    }
}
