/*
 * Tests two-factor login end to end against a server on a random port, with MockMvc and the
 * database repositories inherited from the base class. Each test first creates a fresh user and
 * logs it in through the login page. Visiting the two-factor page is what stores the secret, so
 * each test does that before anything else. code() reads the stored secret back and computes the
 * current six-digit code. loginEverywhere() sends one set of credentials to the three login
 * endpoints, so each case is checked on all of them at once.
 */
package systems.solririx.usb.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import de.taimos.totp.TOTP;
import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.client.remote.AuthClient;

/** Two-factor login: the secret's page, switching it on in the user form, logins with the code. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TwoFactorTest extends UsbTestBase {
    @LocalServerPort
    int port;
    @Autowired
    AuthClient client;

    LoginPassword user;
    MockHttpSession session;

    @BeforeEach
    void user() throws Exception {
        // Points the injected client's authPath field at this run's server, whose port is only
        // known once the random port is bound.
        ReflectionTestUtils.setField(client, "authPath", "http://127.0.0.1:" + port + "/api/v2/auth");
        // The nanoTime suffix gives each test its own login, so a secret or switched-on flag
        // stored by one test never reaches another in the shared database.
        user = newLogin("tf" + System.nanoTime());
        session = login(user.getLogin(), "pw");
    }

    /** The current code of the stored secret, not within 3 s of its end (the program checks one window). */
    String code() throws InterruptedException {
        while (System.currentTimeMillis() / 1000 % 30 > 26) Thread.sleep(500);
        // The secret is re-read after the wait, so it is always the one the server currently holds
        // for the user.
        String secret = logins.findByLogin(user.getLogin()).orElseThrow().getTwoFactorCode();
        // The stored secret is Base32, while TOTP.getOTP takes a hex key, so it is decoded to
        // bytes and re-encoded as hex.
        return TOTP.getOTP(Hex.encodeHexString(new Base32().decode(secret)));
    }

    @Test
    void pageStoresTheSecretOnceAndShowsItsUrlButNotThePassword() throws Exception {
        // The first visit creates and stores the secret; before it the user has none.
        mvc.perform(get("/auth/security/twofactor").session(session)).andExpect(status().isOk());
        String secret = logins.findByLogin(user.getLogin()).orElseThrow().getTwoFactorCode();
        // The secret is held as a 32-character Base32 string.
        assertThat(secret).hasSize(32);
        // The second visit must show the same secret inside the otpauth URL, with the switch still
        // shown as off, and must never print the user's password.
        mvc.perform(get("/auth/security/twofactor").session(session)).andExpect(content().string(allOf(
                containsString("otpauth://totp/Modbus%20%2F%20USB%3A" + user.getLogin() + "?secret=" + secret),
                containsString("<td class=\"twoFactor\">off</td>"), not(containsString(user.getPassword())))));
        // The second visit must not replace the secret, so it is generated only once per user.
        assertThat(logins.findByLogin(user.getLogin()).orElseThrow().getTwoFactorCode()).isEqualTo(secret);
    }

    /** Logs in with the code (none if null) through /login, POST /api/v2/auth/login and /client_login. */
    ResultActions[] loginEverywhere(String code) throws Exception {
        // twoFactorCode is added to the JSON only for a non-null code, so a null code tests a
        // request that leaves the field out entirely.
        String json = "{\"login\":\"" + user.getLogin() + "\",\"password\":\"pw\""
                + (code == null ? "" : ",\"twoFactorCode\":\"" + code + "\"") + "}";
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("login", user.getLogin());
        form.add("password", "pw");
        if (code != null) form.add("twoFactorCode", code);
        // The order is fixed at page login, REST login and client login, and the callers read the
        // results by index 0, 1 and 2. No session is passed, so each request is a fresh login.
        return new ResultActions[]{mvc.perform(post("/login").params(form)),
                mvc.perform(post("/api/v2/auth/login").contentType(MediaType.APPLICATION_JSON).content(json)),
                mvc.perform(post("/client_login").params(form))};
    }

    @Test
    void switchedOnLoginsNeedTheCurrentCode() throws Exception {
        // The page is visited first so that a secret exists before two-factor is switched on.
        mvc.perform(get("/auth/security/twofactor").session(session));
        mvc.perform(post("/auth/users/save").session(session).param("id", user.getId().toString())
                .param("login", user.getLogin()).param("twoFactor", "true"));
        assertThat(logins.findByLogin(user.getLogin()).orElseThrow().getTwoFactor()).isTrue();

        // Both a missing code and a made-up one must be refused in the same way on every endpoint.
        for (String wrong : new String[]{null, "000000"}) {
            ResultActions[] refused = loginEverywhere(wrong);
            refused[0].andExpect(redirectedUrl("/client_login"));
            // The REST endpoint's message must match exactly, including its trailing space.
            refused[1].andExpect(status().isUnauthorized()).andExpect(jsonPath("$.message").value("Code was wrong! "));
            refused[2].andExpect(redirectedUrlPattern("/client_login?message=*"));
        }
        // code() may sleep for up to 3 s so that the code does not expire between being computed
        // and being checked.
        ResultActions[] done = loginEverywhere(code());
        done[0].andExpect(redirectedUrl("/"));
        done[1].andExpect(status().isOk()).andExpect(jsonPath("$.userData.login").value(user.getLogin()));
        done[2].andExpect(redirectedUrl("/"));

        // switched on before any secret was stored: refused as a wrong code, not a server error
        LoginPassword stored = logins.findByLogin(user.getLogin()).orElseThrow();
        // Clears the secret while the twoFactor flag stays on, producing a switched-on user with
        // nothing to check the code against.
        stored.setTwoFactorCode(null);
        logins.save(stored);
        loginEverywhere("000000")[1].andExpect(status().isUnauthorized());
    }
}
