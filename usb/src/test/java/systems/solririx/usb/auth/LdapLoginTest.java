/*
 * Tests LDAP login through the REST auth endpoints against an LdapStub directory server. Each test
 * gets its own server and an active LDAP ServerConfig that points at it. startDirectory creates
 * both before each test, and stopDirectory removes them afterwards, in that order, so no active
 * config outlives the test. The tests cover a successful login that fills the local UserData from
 * directory attributes and records history, then logout, a wrong password and a missing domain.
 * They also check that default login is refused while the config is active, and that the test
 * endpoint only queries the directory while the config is active.
 */
package systems.solririx.usb.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.ResultActions;

import systems.solririx.stubs.ldap.LdapStub;
import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.data_providers.ServerTypeProvider;
import systems.solririx.usb.auth.entity.ServerConfig;
import systems.solririx.usb.auth.repository.ActiveTokensRepo;
import systems.solririx.usb.auth.repository.LoginHistoryRepository;
import systems.solririx.usb.auth.repository.ServerConfigRepo;

/** Logins against the directory stand-in (stubs/ldap), pointed at by an active LDAP ServerConfig. */
class LdapLoginTest extends UsbTestBase {
    /**
     * Repositories used to set up the server config and to inspect the issued tokens and login
     * history after each call.
     */
    @Autowired
    ServerConfigRepo servers;
    @Autowired
    ActiveTokensRepo tokens;
    @Autowired
    LoginHistoryRepository history;

    /**
     * A new directory server per test, closed in stopDirectory.
     */
    LdapStub ldap;
    /**
     * Holds the persisted config, so stopDirectory deletes the same row that startDirectory
     * created.
     */
    ServerConfig config;

    @BeforeEach
    void startDirectory() throws Exception {
        // Started with 0, and the real listening port is read back with getListenPort, so the
        // config never carries a fixed port.
        ldap = LdapStub.start(0);
        config = new ServerConfig();
        config.setHost("127.0.0.1");
        config.setPort(ldap.getListenPort());
        // The service account credentials and base DN all come from LdapStub constants, so the
        // config always matches the server just started; serverParam carries the base DN.
        config.setUserName(LdapStub.SERVICE_USER);
        config.setPassword(LdapStub.SERVICE_PASSWORD);
        config.setServerParam(LdapStub.BASE_DN);
        config.setType(ServerTypeProvider.LDAP);
        // Must be active: defaultLoginIsRefusedWhileLdapIsActive and the first half of the
        // test-endpoint test rely on it.
        config.setActive(true);
        // Reassigned to the saved instance so later saves and the delete act on the stored row.
        config = servers.save(config);
    }

    @AfterEach
    void stopDirectory() {
        servers.delete(config); // other tests log in by password
        ldap.close();
    }

    /**
     * Builds the JSON by plain concatenation without escaping, so arguments must not contain
     * quotes or backslashes; a null domain leaves the field out entirely rather than sending null.
     * The AUTH-TYPE header selects the LDAP path.
     */
    private ResultActions ldapLogin(String login, String password, String domain) throws Exception {
        return mvc.perform(post("/api/v3/auth/login").header("AUTH-TYPE", "LDAP").contentType(APPLICATION_JSON)
                .content("{\"login\":\"" + login + "\",\"password\":\"" + password + "\""
                        + (domain == null ? "" : ",\"domain\":\"" + domain + "\"") + "}"));
    }

    @Test
    void directoryUserLogsInWithUserDataFromTheDirectoryAndLogsOut() throws Exception {
        // Removes the local login and blanks the name, e-mail and phone, so the assertions below
        // can only pass if this login writes them from the directory.
        logins.findByLogin("jdoe").ifPresent(logins::delete);
        users.findByLogin("jdoe").ifPresent(u -> {
            u.setName(null);
            u.setEmail(null);
            u.setPhone(null);
            users.save(u);
        });
        // The token is taken from $.dto.token of the login response for the logout and history
        // checks.
        String token = JsonPath.read(ldapLogin("jdoe", "Doe#Pass1", LdapStub.DOMAIN).andExpect(status().isOk())
                .andExpect(jsonPath("$.dto.userData.login").value("jdoe")).andReturn().getResponse().getContentAsString(), "$.dto.token");
        UserData user = users.findByLogin("jdoe").orElseThrow();
        assertThat(user.getName()).isEqualTo("John Doe");
        assertThat(user.getEmail()).isEqualTo("john.doe@example.local");
        assertThat(user.getPhone()).isEqualTo("+15550100001");
        // The login recreated the local login record deleted above.
        assertThat(logins.findByLogin("jdoe")).isPresent();
        // Some history entry must carry this exact token with authorization type LDAP.
        assertThat(history.findAll()).anyMatch(h -> token.equals(h.getToken()) && "LDAP".equals(h.getAuthorizationType()));

        // Logout uses the same AUTH-TYPE and the token as a Bearer header; the body is the literal
        // true.
        mvc.perform(post("/api/v3/auth/logout").header("AUTH-TYPE", "LDAP").header("Authorization", "Bearer " + token))
                .andExpect(content().string("true"));
        // No active LDAP token with this value remains.
        assertThat(tokens.findFirstByTokenAndActiveIsTrueAndType(token, "LDAP")).isEmpty();

        ldapLogin("jdoe", "wrong", LdapStub.DOMAIN).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.error").value("AuthorizationFailedException"));
        // Passing null omits the domain field, which is refused with 403 before the password is
        // considered.
        ldapLogin("jdoe", "Doe#Pass1", null).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message").value("Domain is required for authorization"));
    }

    @Test
    void defaultLoginIsRefusedWhileLdapIsActive() throws Exception {
        // No AUTH-TYPE header, so this is the default login path, refused only because an active
        // LDAP config exists.
        mvc.perform(post("/api/v3/auth/login").contentType(APPLICATION_JSON).content(credentials("admin", "admin")))
                .andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message").value("LDAP CONFIG is active. Default authorization is not possible"));
    }

    @Test
    void testEndpointPrintsTheAccountFoundWithTheServiceAccount() throws Throwable {
        // The endpoint answers 200 with an empty body; the account's attributes show up only in
        // what printed() captures from the call.
        assertThat(printed(() -> mvc.perform(get("/api/v2/auth/test").contentType(APPLICATION_JSON).content("{\"login\":\"asmith\"}"))
                .andExpect(status().isOk()).andExpect(content().string("")))).contains("givenName: Anna", "mail: anna.smith@example.local");
        // Deactivating first means the second call below must succeed without the closed server,
        // which shows it is never queried.
        config.setActive(false);
        servers.save(config);
        ldap.close(); // an inactive config is not contacted at all
        mvc.perform(get("/api/v2/auth/test").contentType(APPLICATION_JSON).content("{\"login\":\"asmith\"}"))
                .andExpect(status().isOk()).andExpect(content().string(""));
    }
}
