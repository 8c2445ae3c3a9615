/*
 * Tests registration into scopes and what follows it: invitations, e-mail verification, forgotten
 * and changed passwords, and the user status. Scopes are built by scope with a ScopeRuleModel that
 * allows registration, requires verification and sets password rules. Mails go to the GreenMail
 * server registered here, and lastMail picks links, tokens and passwords out of them by regular
 * expression. Several tests chain steps, so the token or password of one step feeds the next.
 */
package systems.solririx.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.model.InvitationModel;
import systems.solririx.auth.repository.InvitationRepo;
import systems.solririx.auth.service.ChangePasswordServiceImpl;
import systems.solririx.auth.service.UserInScopeService;
import systems.solririx.auth.service.VerificationTokenService;
import systems.solririx.auth.util.PasswordService;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.scopes.model.ScopeRuleModel;

/** Registration in a scope, invitations, e-mail verification, forgotten and changed passwords, the user status. */
class RegistrationTest extends AuthTestBase {
    /**
     * Static, so one mail server serves all tests of the class, and each test finds its mails by
     * recipient.
     */
    @RegisterExtension
    static GreenMailExtension mail = greenMail();

    private static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
    }

    private ResultActions register(String scope, Long invitationId, String email, String password) throws Exception {
        // The invitation id is appended as a query parameter only when one is given; the name is
        // always N.
        return mvc.perform(post("/api/v3/auth/register" + (invitationId == null ? "" : "?invitationId=" + invitationId))
                .header("AUTH_SCOPE", scope).contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("email", email, "name", "N", "password", password))));
    }

    /** A scope with the rule, created once. */
    private ScopeModel scope(String name, boolean registration, boolean verification, String passwordRules) {
        // Only these three rule fields are set; all others keep the defaults of ScopeRuleModel.
        ScopeRuleModel rule = new ScopeRuleModel();
        rule.setRegistrationAllowed(registration);
        rule.setVerificationRequired(verification);
        rule.setPasswordRules(passwordRules);
        return scope(name, rule);
    }

    private ResultActions userStatus(String mail, String scope) throws Exception {
        // Sends no token, only the scope header, so the status can be asked before any login.
        return mvc.perform(get("/api/v2/auth/profile/status/" + mail).header("AUTH_SCOPE", scope));
    }

    @Test
    void registersIntoTheScopeAndLogsIn() throws Exception {
        String email = unique("reg");
        register(SCOPE, null, email, "reg-pass1").andExpect(status().isOk()).andExpect(content().string("true"));
        // The stored password must equal PasswordService.toPassword of the plain text with the
        // false flag.
        assertThat(loginPassword(email).getPassword())
                .isEqualTo(bean(PasswordService.class).toPassword("reg-pass1", false));
        UserData user = profile(email);
        // Registration creates two memberships: the requested scope and a second scope whose name
        // starts with the user's id and an underscore.
        assertThat(bean(UserInScopeService.class).getByUser(user.getId())).extracting(m -> m.getScope().getName())
                .hasSize(2).contains(SCOPE).anyMatch(name -> name.startsWith(user.getId() + "_"));
        login(email, "reg-pass1").andExpect(status().isOk()).andExpect(jsonPath("$.roles[0]").value("ROLE_USER"));
    }

    @Test
    void registrationRefusesEmptyOrInvalidFieldsAndClosedScopes() throws Exception {
        // Empty fields produce one error list per field under data, not a single message.
        register(SCOPE, null, "", "").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.data.email[0].errorMessage").value("global.app.value.should_not_be_empty"))
                .andExpect(jsonPath("$.data.password[0].errorMessage").value("global.app.password.should_not_be_null"));
        // Without a name, with an invalid address and with differing repeated passwords, each
        // field carries its own error key.
        mvc.perform(post("/api/v3/auth/register").header("AUTH_SCOPE", SCOPE).contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(Map.of("email", "no-mail", "password", "p1", "repeatPassword", "p2"))))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.data.email[0].errorMessage").value("global.app.email.invalid"))
                .andExpect(jsonPath("$.data.name[0].errorMessage").value("global.app.value.should_not_be_empty"))
                .andExpect(jsonPath("$.data.password[0].errorMessage").value("global.app.password.repeat_differs"));
        // With this scope's password rules, the six-character short1 below is refused with the
        // length message.
        scope("reg-rules", true, false, "8:NUMBER");
        register("reg-rules", null, unique("rules"), "short1").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.data.password[0].errorMessage").value("global.app.password.should_have_more_than_8_characters"));
        scope("reg-closed", false, false, null);
        // A scope whose rule forbids registration answers 403 with ScopeRuleException.
        register("reg-closed", null, unique("closed"), "closed-pass1").andExpect(status().isForbidden())
                .andExpect(jsonPath("$.error").value("ScopeRuleException"));
    }

    /**
     * A negative dueInMillis gives an invitation that is already past due; the admin is always the
     * inviter.
     */
    private InvitationModel invitation(String email, ScopeModel scope, long dueInMillis) {
        InvitationModel invitation = new InvitationModel();
        invitation.setEmail(email);
        invitation.setScope(scope);
        invitation.setInviter(profile("admin"));
        invitation.setDate(new Date());
        invitation.setDateDue(new Date(System.currentTimeMillis() + dueInMillis));
        return bean(InvitationRepo.class).save(invitation);
    }

    @Test
    void anOpenInvitationAddsTheUserToItsScopeOnce() throws Exception {
        ScopeModel team = scope("reg-team", true, false, null);
        String email = unique("inv");
        InvitationModel open = invitation(email, team, 60_000);
        // The invitation's scope differs from the registration scope, and the user still ends up
        // in the invitation's scope.
        register(SCOPE, open.getId(), email, "inv-pass1").andExpect(status().isOk());
        UserData user = profile(email);
        assertThat(bean(UserInScopeService.class).isRelationExist(user, team)).isTrue();
        assertThat(bean(InvitationRepo.class).findById(open.getId()).orElseThrow().getAccepted()).isTrue();
        // Reusing the accepted invitation is refused with 400 and the already-accepted message.
        register(SCOPE, open.getId(), email, "inv-pass1").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("global.exceptions.invitation_already_accept"));
        String late = unique("inv");
        // An invitation due one minute ago is refused as expired.
        register(SCOPE, invitation(late, team, -60_000).getId(), late, "inv-pass1").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("global.exceptions.invitation_expired"));
    }

    @Test
    void theMailedLinkVerifiesTheUserAndTheStatusFollows() throws Exception {
        scope("reg-checked", true, true, null);
        String email = unique("ver");
        // The test expects 2 for an address not yet registered, 1 after registration in a scope
        // that needs verification, 3 for the same user in a scope it did not register in, and 0
        // once verified.
        userStatus(email, "reg-checked").andExpect(content().string("2"));
        register("reg-checked", null, email, "ver-pass1").andExpect(status().isOk());
        // Group 1 of the pattern captures the token from the mailed link.
        String link = "http://auth.test/verification/verify_scope\\?token=([\\w-]+)&scope=reg-checked";
        String first = lastMail(mail, email, "Confirm your e-mail address", link);
        userStatus(email, "reg-checked").andExpect(content().string("1"));
        userStatus(email, SCOPE).andExpect(content().string("3"));

        // A resend mails a new link, whose token is the one that verifies below.
        mvc.perform(post("/api/v3/auth/verification/resend").param("email", email).param("scope", "reg-checked"))
                .andExpect(content().string("true"));
        String token = lastMail(mail, email, "Confirm your e-mail address", link);
        // The same resend for the admin login fails with ScopeException.
        mvc.perform(post("/api/v3/auth/verification/resend").param("email", "admin").param("scope", "reg-checked"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("ScopeException"));
        // After the resend the first token is no longer found, so only the newest link works.
        verify(first).andExpect(status().isNotFound());
        verify(token).andExpect(status().isOk()).andExpect(content().string("true"));
        userStatus(email, "reg-checked").andExpect(content().string("0"));
        // A used token is reported as expired, not as not found.
        verify(token).andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("global.exceptions.token.expired"));
        // another still valid link of the now verified user
        UserData user = profile(email);
        verify(bean(VerificationTokenService.class).saveToken(user, 60).getToken()).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("global.exceptions.user_already_verified"));
    }

    private ResultActions verify(String token) throws Exception {
        return mvc.perform(post("/api/v3/auth/verification/verify_scope").param("token", token).param("scope", "reg-checked"));
    }

    @Test
    void aForgottenPasswordIsReplacedThroughTheMailedLink() throws Exception {
        String email = "fp-user@example.org";
        user(email, "fp-pass1", "ROLE_USER");
        mvc.perform(post("/api/v3/auth/password/forgot/" + email).header("AUTH_SCOPE", SCOPE)).andExpect(status().isOk());
        // Pattern.quote makes the dots in the address match literally inside the link pattern.
        String token = lastMail(mail, email, "Reset your password",
                "http://127.0.0.1:8081/forgot_password\\?login=" + Pattern.quote(email) + "&token=([\\w-]+)");
        user("fp-other@example.org", "fp-pass2", "ROLE_USER");
        // The token is tied to the user it was mailed for: using it with another login is not
        // found, and that user's password stays valid.
        mvc.perform(post("/api/v3/auth/password/send_temporary").param("login", "fp-other@example.org").param("token", token))
                .andExpect(status().isNotFound());
        login("fp-other@example.org", "fp-pass2").andExpect(status().isOk());
        mvc.perform(post("/api/v3/auth/password/send_temporary").param("login", email).param("token", token))
                .andExpect(status().isOk());
        // The temporary password is taken from the first bold element of the mail.
        String password = lastMail(mail, email, "Your new password", "<b>(.+?)</b>");
        login(email, password).andExpect(status().isOk());
        // After one use the token answers 404, the same as an unknown token.
        for (String used : new String[]{token, "unknown"}) {
            mvc.perform(post("/api/v3/auth/password/send_temporary").param("login", email).param("token", used))
                    .andExpect(status().isNotFound());
        }
    }

    @Test
    void aChangedPasswordReplacesTheOldOne() throws Exception {
        String email = "cp-user";
        user(email, "cp-pass1", "ROLE_USER");
        // Resets the password to cp-pass1 through the service, so the checks below always start
        // from the same password.
        LoginPassword start = new LoginPassword();  // the password a former run changed
        start.setLogin(email);
        start.setPassword("cp-pass1");
        bean(ChangePasswordServiceImpl.class).changePassword(start);
        String token = token(email, "cp-pass1");
        // A wrong current password is refused with 403.
        change(token, "wrong", "cp-pass2", "cp-pass2").andExpect(status().isForbidden());
        // A correct current password with differing repeats is still refused, with the
        // incorrect_password message.
        change(token, "cp-pass1", "cp-pass2", "other").andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message").value("global.exceptions.incorrect_password"));
        change(token, "cp-pass1", "cp-pass2", "cp-pass2").andExpect(status().isOk()).andExpect(content().string("true"));
        login(email, "cp-pass1").andExpect(status().isForbidden());
        login(email, "cp-pass2").andExpect(status().isOk());
    }

    private ResultActions change(String token, String current, String password, String repeated) throws Exception {
        // The change goes to the reset endpoint with the token, so it applies to the logged-in
        // user.
        return call(post("/api/v3/auth/password/reset"), token,
                Map.of("currentPassword", current, "password", password, "repeatPassword", repeated));
    }
}
