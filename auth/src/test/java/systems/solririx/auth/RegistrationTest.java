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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.model.InvitationModel;
import systems.solririx.auth.repository.InvitationRepo;
import systems.solririx.auth.repository.UserDataRepository;
import systems.solririx.auth.service.ChangePasswordServiceImpl;
import systems.solririx.auth.service.LoginPasswordService;
import systems.solririx.auth.service.UserInScopeService;
import systems.solririx.auth.service.VerificationTokenService;
import systems.solririx.auth.util.PasswordService;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.scopes.model.ScopeRuleModel;
import systems.solririx.shared.scopes.repository.ScopeRepo;
import systems.solririx.shared.scopes.service.ScopeService;

/** Registration in a scope, invitations, e-mail verification, forgotten and changed passwords, the user status. */
class RegistrationTest extends AuthTestBase {
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(
            Integer.parseInt(System.getenv().getOrDefault("GREENMAIL_PORT", "3025")), "127.0.0.1", "smtp"));

    private static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
    }

    private ResultActions register(String scope, Long invitationId, String email, String password) throws Exception {
        return mvc.perform(post("/api/v3/auth/register" + (invitationId == null ? "" : "?invitationId=" + invitationId))
                .header("AUTH_SCOPE", scope).contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("email", email, "name", "N", "password", password))));
    }

    /** A scope with the rule, created once. */
    private ScopeModel scope(String name, boolean registration, boolean verification, String passwordRules) {
        ScopeModel found = bean(ScopeService.class).findByName(name, null, true);
        if (found != null) return found;
        ScopeModel scope = new ScopeModel();
        scope.setName(name);
        scope.setUrl("http://ui.test");
        scope.setVerificationUrl("http://auth.test");
        scope.setSecretKey(name + "-secret-key-0123456789abcdef0123");
        scope.setRefreshSecretKey(name + "-refresh-key-0123456789abcdef0123");
        scope.setUserDataId(bean(UserDataRepository.class).findByLogin("admin").orElseThrow().getId());
        ScopeRuleModel rule = new ScopeRuleModel();
        rule.setRegistrationAllowed(registration);
        rule.setVerificationRequired(verification);
        rule.setPasswordRules(passwordRules);
        scope.setScopeRule(rule);
        return bean(ScopeRepo.class).save(scope);
    }

    /** The group of the pattern in the body of the last mail, after checking its subject and recipient. */
    private String lastMail(String to, String subject, String pattern) throws Exception {
        MimeMessage[] received = mail.getReceivedMessages();
        MimeMessage sent = received[received.length - 1];
        assertThat(GreenMailUtil.getAddressList(sent.getAllRecipients())).isEqualTo(to);
        assertThat(sent.getSubject()).isEqualTo(subject);
        Matcher found = Pattern.compile(pattern).matcher(GreenMailUtil.getBody(sent));
        assertThat(found.find()).as(GreenMailUtil.getBody(sent)).isTrue();
        return found.group(1);
    }

    private ResultActions userStatus(String mail, String scope) throws Exception {
        return mvc.perform(get("/api/v2/auth/profile/status/" + mail).header("AUTH_SCOPE", scope));
    }

    @Test
    void registersIntoTheScopeAndLogsIn() throws Exception {
        String email = unique("reg");
        register(SCOPE, null, email, "reg-pass1").andExpect(status().isOk()).andExpect(content().string("true"));
        assertThat(bean(LoginPasswordService.class).findUserByLogin(email).orElseThrow().getPassword())
                .isEqualTo(bean(PasswordService.class).toPassword("reg-pass1", false));
        UserData user = bean(UserDataRepository.class).findByLogin(email).orElseThrow();
        assertThat(bean(UserInScopeService.class).getByUser(user.getId())).extracting(m -> m.getScope().getName())
                .hasSize(2).contains(SCOPE).anyMatch(name -> name.startsWith(user.getId() + "_"));
        login(email, "reg-pass1").andExpect(status().isOk()).andExpect(jsonPath("$.roles[0]").value("ROLE_USER"));
    }

    @Test
    void registrationRefusesEmptyOrInvalidFieldsAndClosedScopes() throws Exception {
        register(SCOPE, null, "", "").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.data.email[0].errorMessage").value("global.app.value.should_not_be_empty"))
                .andExpect(jsonPath("$.data.password[0].errorMessage").value("global.app.password.should_not_be_null"));
        mvc.perform(post("/api/v3/auth/register").header("AUTH_SCOPE", SCOPE).contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(Map.of("email", "no-mail", "password", "p1", "repeatPassword", "p2"))))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.data.email[0].errorMessage").value("global.app.email.invalid"))
                .andExpect(jsonPath("$.data.name[0].errorMessage").value("global.app.value.should_not_be_empty"))
                .andExpect(jsonPath("$.data.password[0].errorMessage").value("global.app.password.repeat_differs"));
        scope("reg-rules", true, false, "8:NUMBER");
        register("reg-rules", null, unique("rules"), "short1").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.data.password[0].errorMessage").value("global.app.password.should_have_more_than_8_characters"));
        scope("reg-closed", false, false, null);
        register("reg-closed", null, unique("closed"), "closed-pass1").andExpect(status().isForbidden())
                .andExpect(jsonPath("$.error").value("ScopeRuleException"));
    }

    private InvitationModel invitation(String email, ScopeModel scope, long dueInMillis) {
        InvitationModel invitation = new InvitationModel();
        invitation.setEmail(email);
        invitation.setScope(scope);
        invitation.setInviter(bean(UserDataRepository.class).findByLogin("admin").orElseThrow());
        invitation.setDate(new Date());
        invitation.setDateDue(new Date(System.currentTimeMillis() + dueInMillis));
        return bean(InvitationRepo.class).save(invitation);
    }

    @Test
    void anOpenInvitationAddsTheUserToItsScopeOnce() throws Exception {
        ScopeModel team = scope("reg-team", true, false, null);
        String email = unique("inv");
        InvitationModel open = invitation(email, team, 60_000);
        register(SCOPE, open.getId(), email, "inv-pass1").andExpect(status().isOk());
        UserData user = bean(UserDataRepository.class).findByLogin(email).orElseThrow();
        assertThat(bean(UserInScopeService.class).isRelationExist(user, team)).isTrue();
        assertThat(bean(InvitationRepo.class).findById(open.getId()).orElseThrow().getAccepted()).isTrue();
        register(SCOPE, open.getId(), email, "inv-pass1").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("global.exceptions.invitation_already_accept"));
        String late = unique("inv");
        register(SCOPE, invitation(late, team, -60_000).getId(), late, "inv-pass1").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("global.exceptions.invitation_expired"));
    }

    @Test
    void theMailedLinkVerifiesTheUserAndTheStatusFollows() throws Exception {
        scope("reg-checked", true, true, null);
        String email = unique("ver");
        userStatus(email, "reg-checked").andExpect(content().string("2"));
        register("reg-checked", null, email, "ver-pass1").andExpect(status().isOk());
        String link = "http://auth.test/verification/verify_scope\\?token=([\\w-]+)&scope=reg-checked";
        String first = lastMail(email, "Confirm your e-mail address", link);
        userStatus(email, "reg-checked").andExpect(content().string("1"));
        userStatus(email, SCOPE).andExpect(content().string("3"));

        mvc.perform(post("/api/v3/auth/verification/resend").param("email", email).param("scope", "reg-checked"))
                .andExpect(content().string("true"));
        String token = lastMail(email, "Confirm your e-mail address", link);
        mvc.perform(post("/api/v3/auth/verification/resend").param("email", "admin").param("scope", "reg-checked"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("ScopeException"));
        verify(first).andExpect(status().isNotFound());
        verify(token).andExpect(status().isOk()).andExpect(content().string("true"));
        userStatus(email, "reg-checked").andExpect(content().string("0"));
        verify(token).andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("global.exceptions.token.expired"));
        // another still valid link of the now verified user
        UserData user = bean(UserDataRepository.class).findByLogin(email).orElseThrow();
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
        String token = lastMail(email, "Reset your password",
                "http://127.0.0.1:8081/forgot_password\\?login=" + Pattern.quote(email) + "&token=([\\w-]+)");
        mvc.perform(post("/api/v3/auth/password/send_temporary").param("login", email).param("token", token))
                .andExpect(status().isOk());
        String password = lastMail(email, "Your new password", "<b>(.+?)</b>");
        login(email, password).andExpect(status().isOk());
        for (String used : new String[]{token, "unknown"}) {
            mvc.perform(post("/api/v3/auth/password/send_temporary").param("login", email).param("token", used))
                    .andExpect(status().isNotFound());
        }
    }

    @Test
    void aChangedPasswordReplacesTheOldOne() throws Exception {
        String email = "cp-user";
        user(email, "cp-pass1", "ROLE_USER");
        LoginPassword start = new LoginPassword();  // the password a former run changed
        start.setLogin(email);
        start.setPassword("cp-pass1");
        bean(ChangePasswordServiceImpl.class).changePassword(start);
        String token = loggedIn(email, "cp-pass1").get("token").asText();
        change(token, "wrong", "cp-pass2", "cp-pass2").andExpect(status().isForbidden());
        change(token, "cp-pass1", "cp-pass2", "other").andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message").value("global.exceptions.incorrect_password"));
        change(token, "cp-pass1", "cp-pass2", "cp-pass2").andExpect(status().isOk()).andExpect(content().string("true"));
        login(email, "cp-pass1").andExpect(status().isForbidden());
        login(email, "cp-pass2").andExpect(status().isOk());
    }

    private ResultActions change(String token, String current, String password, String repeated) throws Exception {
        return mvc.perform(post("/api/v3/auth/password/reset").header("AUTH_SCOPE", SCOPE).header("Authorization", "Bearer " + token)
                .contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(
                        Map.of("currentPassword", current, "password", password, "repeatPassword", repeated))));
    }
}
