/*
 * Covers phone registration and login by SMS code. Each test uses a random +1555 number so its
 * codes don't collide with earlier ones. Codes are read back from the Twilio outbox file, and
 * expiry and resend timing are forced by rewriting the stored code rows' dates in the repository.
 * Each step depends on the code sent by the step before it.
 */
package systems.solririx.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import com.twilio.Twilio;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

import systems.solririx.auth.repository.PhoneAuthorizationCodeRepo;

/** Phone registration and login by SMS code (AUTH_TYPE phone), the resend delay, the number checks. */
class PhoneAuthorizationTest extends AuthTestBase {

    /**
     * nextInt(10_000_000) gives 0 to 9,999,999, padded to seven digits; for example 42 becomes
     * +15550000042.
     */
    private static String newPhone() {
        return "+1555" + String.format("%07d", ThreadLocalRandom.current().nextInt(10_000_000));
    }

    private ResultActions phone(String path, Object body) throws Exception {
        // A null body is sent as empty content, since the request_* and resend calls take the
        // number from the path.
        return mvc.perform(post("/api/v3/auth" + path).header("AUTH_SCOPE", SCOPE).header("AUTH_TYPE", "phone")
                .contentType(MediaType.APPLICATION_JSON).content(body == null ? "" : json.writeValueAsString(body)));
    }

    /** The code of the last SMS the stand-in delivered to the number. */
    private static String sms(String phone) throws Exception {
        // Every delivered SMS is a line of the outbox file that starts with the number and a tab.
        List<String> lines = Files.readAllLines(Twilio.getOutbox());
        // The reduce keeps the last matching line, so after several sends the newest code is
        // taken; it throws when no SMS reached the number.
        String last = lines.stream().filter(l -> l.startsWith(phone + "\t")).reduce((a, b) -> b).orElseThrow();
        // The code is the last space-separated word of the line; for example "+15550000042\t...
        // 123456" gives 123456.
        return last.substring(last.lastIndexOf(' ') + 1);
    }

    @Test
    void registersAndLogsInWithTheSmsCode() throws Exception {
        String phone = newPhone();
        phone("/request_registration/" + phone, null).andExpect(status().isOk()).andExpect(jsonPath("$.success").value(true));
        // Registration sends the phone number in the email field and the SMS code as the password.
        phone("/register", Map.of("email", phone, "password", sms(phone))).andExpect(content().string("true"));

        phone("/request_login/" + phone, null).andExpect(status().isOk());
        String code = sms(phone);
        // Reading a stored code through the v2 endpoint needs a token: it is 401 without one and
        // returns exactly the SMS code with the admin token.
        mvc.perform(get("/api/v2/auth/phone_code/get/" + phone)).andExpect(status().isUnauthorized());
        call(get("/api/v2/auth/phone_code/get/" + phone), token("admin", "admin"), null).andExpect(content().string(code));
        // Any text other than the exact code, here the code with a prefix, is refused with 403.
        phone("/login", new LoginPasswordBody(phone, "x" + code)).andExpect(status().isForbidden());
        // Only the refresh token is kept from the answer, after the scope, login, first role and
        // token are checked.
        String refresh = json.readTree(phone("/login", new LoginPasswordBody(phone, code)).andExpect(status().isOk())
                .andExpect(jsonPath("$.scope").value(SCOPE)).andExpect(jsonPath("$.userData.login").value(phone))
                .andExpect(jsonPath("$.roles[0]").value("ROLE_USER")).andExpect(jsonPath("$.token").isString())
                .andReturn().getResponse().getContentAsString()).get("refreshToken").asText();
        phone("/refresh", Map.of("refreshToken", refresh)).andExpect(status().isOk()).andExpect(jsonPath("$.token").isString());

        PhoneAuthorizationCodeRepo codes = bean(PhoneAuthorizationCodeRepo.class);
        // Moves the expiry date of every stored code for this number one second into the past.
        codes.findAll().stream().filter(c -> c.getLogin().equals(phone)).forEach(c -> {
            c.setExpiryDate(new Date(System.currentTimeMillis() - 1000));
            codes.save(c);
        });
        // The same code that just logged in is now refused, which shows the login checks the
        // expiry date.
        phone("/login", new LoginPasswordBody(phone, code)).andExpect(status().isForbidden());
    }

    @Test
    void resendWaitsForTheDelay() throws Exception {
        String phone = newPhone();
        phone("/request_registration/" + phone, null).andExpect(status().isOk());
        String code = sms(phone);
        // A resend right after the first send fails with the insufficient-time message.
        phone("/code/resend/" + phone + "?type=request_registration", null).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("resend.code.failed.insufficient.time.since.last.send"));

        PhoneAuthorizationCodeRepo codes = bean(PhoneAuthorizationCodeRepo.class);
        codes.findAll().stream().filter(c -> c.getLogin().equals(phone)).forEach(c -> {
            // Moves the last-update time of the codes four minutes back, so the resend below
            // succeeds.
            c.setUpdated(new Date(System.currentTimeMillis() - 4 * 60_000));
            codes.save(c);
        });
        // Counts this number's outbox lines first, so the check below shows exactly one new SMS.
        long sent = Files.readAllLines(Twilio.getOutbox()).stream().filter(l -> l.startsWith(phone + "\t")).count();
        phone("/code/resend/" + phone + "?type=request_registration", null).andExpect(status().isOk());
        assertThat(Files.readAllLines(Twilio.getOutbox()).stream().filter(l -> l.startsWith(phone + "\t"))).hasSize((int) sent + 1);
        // The resend delivers the same code that was sent first, not a new one.
        assertThat(sms(phone)).isEqualTo(code);
    }

    @Test
    void refusesMalformedNumbersAndOtherCountries() throws Exception {
        // Letters in the number fail the format check with 400 before any country rule is applied.
        phone("/request_login/12ab", null).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("invalid.phone.number.format"));
        // application-test.properties allows +1 and +44 only
        phone("/request_registration/+75551234567", null).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message").value("global.registration_not_allowed_for_country_code"));
    }
}
