/*
 * Tests the two-factor endpoint /api/v3/auth/2factCode and the login endpoint through MockMvc.
 * freshUser clears a user's two-factor flag and secret and returns its token. code turns the
 * stored Base32 secret into the current TOTP code, and wrong shifts that code by one. The secret
 * exists only after the first GET to the endpoint, so each test reads it from the repository after
 * that call. Switching on, and the later login, are checked against codes derived from that
 * secret.
 */
package systems.solririx.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import de.taimos.totp.TOTP;

import java.util.Map;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.service.LoginPasswordService;

/** Two-factor codes over REST: the otpauth URL, switching it on and off, the login with the code. */
class TwoFactorTest extends AuthTestBase {

    /** The user with two-factor off and no secret; its token. */
    private String freshUser(String login) throws Exception {
        // The save goes through the service's repository, so the GET below has to create the
        // secret again.
        user(login, "tf-pass", "ROLE_USER");
        LoginPassword lp = loginPassword(login);
        lp.setTwoFactor(false);
        lp.setTwoFactorCode(null);
        bean(LoginPasswordService.class).getRepository().save(lp);
        return token(login, "tf-pass");
    }

    /** The current code of the secret, taken well inside its 30-second window. */
    private static String code(String secret) throws InterruptedException {
        // Milliseconds left in the current 30-second window. At 28,500 ms into a window, left is
        // 1,500, which is under 3,000, so the method sleeps 1,600 ms into the next window. This
        // keeps the code from going stale before the server checks it.
        long left = 30_000 - System.currentTimeMillis() % 30_000;
        if (left < 3_000) Thread.sleep(left + 100);
        // The stored secret is Base32, and TOTP.getOTP takes a hex key, so the bytes are decoded
        // and then hex-encoded.
        return TOTP.getOTP(Hex.encodeHexString(new Base32().decode(secret)));
    }

    private static String wrong(String code) {
        // Adds one modulo 1,000,000 and zero-pads to six digits, so "999999" gives "000000" and
        // "000123" gives "000124". The result never equals the input.
        return String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000);
    }

    private ResultActions post2fact(String token, Object body) throws Exception {
        return call(post("/api/v3/auth/2factCode"), token, body);
    }

    @Test
    void makesTheSecretOnceAndShowsItsOtpauthUrl() throws Exception {
        String token = freshUser("tf-url");
        // The first GET creates the secret and reports two-factor as still off.
        String first = call(get("/api/v3/auth/2factCode"), token, null)
                .andExpect(status().isOk()).andExpect(jsonPath("$.enabled").value(false)).andReturn().getResponse().getContentAsString();
        String secret = loginPassword("tf-url").getTwoFactorCode();
        // The colon between issuer and login is URL-encoded as %3A.
        assertThat(json.readTree(first).get("code").asText())
                .isEqualTo("otpauth://totp/company.example%3Atf-url?secret=" + secret + "&issuer=company.example");
        // A second GET returns the same URL, so the secret is made once and not regenerated.
        call(get("/api/v3/auth/2factCode"), token, null)
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value(json.readTree(first).get("code").asText()));
        call(get("/api/v3/auth/2factCode"), null, null).andExpect(status().isUnauthorized());
    }

    @Test
    void switchesOnOnlyWithTheCurrentCodeAndOffAgain() throws Exception {
        String token = freshUser("tf-switch");
        // no secret stored yet: any code is wrong
        post2fact(token, Map.of("enabled", true, "code", "123456")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("InvalidAuthenticatorCodeException"));
        call(get("/api/v3/auth/2factCode"), token, null);
        String secret = loginPassword("tf-switch").getTwoFactorCode();
        post2fact(token, Map.of("enabled", true, "code", wrong(code(secret)))).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("InvalidAuthenticatorCodeException"));
        assertThat(loginPassword("tf-switch").getTwoFactor()).isFalse();
        // Only the current code switches two-factor on, and the response then carries the raw
        // secret as code.
        post2fact(token, Map.of("enabled", true, "code", code(secret))).andExpect(status().isOk())
                .andExpect(jsonPath("$.enabled").value(true)).andExpect(jsonPath("$.code").value(secret));
        assertThat(loginPassword("tf-switch").getTwoFactor()).isTrue();
        // Switching off needs no code.
        post2fact(token, Map.of("enabled", false)).andExpect(status().isOk()).andExpect(jsonPath("$.enabled").value(false));
        assertThat(loginPassword("tf-switch").getTwoFactor()).isFalse();
    }

    @Test
    void loginNeedsTheCurrentCodeWhenSwitchedOn() throws Exception {
        String token = freshUser("tf-login");
        call(get("/api/v3/auth/2factCode"), token, null);
        String secret = loginPassword("tf-login").getTwoFactorCode();
        post2fact(token, Map.of("enabled", true, "code", code(secret))).andExpect(status().isOk());
        // Once two-factor is on, the password alone is rejected.
        login("tf-login", "tf-pass").andExpect(status().isUnauthorized());
        // One code is computed, so the wrong and the right attempt both come from the same window.
        String current = code(secret);
        loginWithCode("tf-login", wrong(current)).andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.error").value("AuthorizationNotFoundException"));
        loginWithCode("tf-login", current).andExpect(status().isOk()).andExpect(jsonPath("$.token").isString());
    }

    private ResultActions loginWithCode(String login, String code) throws Exception {
        return call(post("/api/v3/auth/login"), null, Map.of("login", login, "password", "tf-pass", "twoFactorCode", code));
    }
}
