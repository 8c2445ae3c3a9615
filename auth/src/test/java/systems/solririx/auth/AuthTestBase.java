package systems.solririx.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.repository.UserDataRepository;
import systems.solririx.auth.repository.UserRoleRepo;
import systems.solririx.auth.service.LoginPasswordService;
import systems.solririx.auth.service.RoleToUserService;
import systems.solririx.auth.service.UserInScopeService;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.scopes.model.ScopeRuleModel;
import systems.solririx.shared.scopes.repository.ScopeRepo;
import systems.solririx.shared.scopes.service.ScopeService;

/**
 * Base of the auth tests: the whole program (seed data included: admin/admin, scope "main" with
 * ROLE_ADMIN and ROLE_USER) against the test database of application-test.properties, driven
 * through MockMvc.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class AuthTestBase {
    public static final String SCOPE = "main";

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected ObjectMapper json;

    /** POST /api/v3/auth/login of the login and password to scope "main". */
    protected ResultActions login(String login, String password) throws Exception {
        return call(post("/api/v3/auth/login"), null, new LoginPasswordBody(login, password));
    }

    /** The answer of a successful login (AuthorizeResponse) as JSON. */
    protected JsonNode loggedIn(String login, String password) throws Exception {
        return json.readTree(login(login, password).andReturn().getResponse().getContentAsString());
    }

    /** The token of a login to scope "main" of the user (see user: created once with these roles). */
    protected String token(String login, String password, String... roles) throws Exception {
        user(login, password, roles);
        return loggedIn(login, password).get("token").asText();
    }

    /** The request to scope "main", with the token as bearer and the body (JSON text, or an object as JSON) where given. */
    protected ResultActions call(MockHttpServletRequestBuilder request, String token, Object body) throws Exception {
        request.header("AUTH_SCOPE", SCOPE);
        if (token != null) request.header("Authorization", "Bearer " + token);
        if (body != null) request.contentType(MediaType.APPLICATION_JSON).content(body instanceof String text ? text : json.writeValueAsString(body));
        return mvc.perform(request);
    }

    /**
     * A user of scope "main" with the given roles of that scope (login = email), created once;
     * later calls leave it as it is.
     */
    protected UserData user(String login, String password, String... roles) {
        LoginPasswordService logins = bean(LoginPasswordService.class);
        UserDataRepository users = bean(UserDataRepository.class);
        if (logins.findUserByLogin(login).isPresent()) return users.findByLogin(login).orElseThrow();
        LoginPassword lp = new LoginPassword();
        lp.setLogin(login);
        lp.setPassword(password);
        lp = logins.save(lp);
        UserData user = new UserData();
        user.setLogin(login);
        user.setEmail(login);
        user = users.save(user);
        ScopeModel scope = bean(ScopeService.class).findByName(SCOPE, null, true);
        bean(UserInScopeService.class).generateAndSave(user, scope);
        for (String role : roles) {
            bean(UserRoleRepo.class).getByRole(role).stream().filter(r -> r.getScope().getId().equals(scope.getId()))
                    .forEach(r -> bean(RoleToUserService.class).applyRole(r, loginPassword(login)));
        }
        return user;
    }

    /** The stored profile (UserData) of the login. */
    protected UserData profile(String login) {
        return bean(UserDataRepository.class).findByLogin(login).orElseThrow();
    }

    /** The stored LoginPassword of the login. */
    protected LoginPassword loginPassword(String login) {
        return bean(LoginPasswordService.class).findUserByLogin(login).orElseThrow();
    }

    /** A scope of this name owned by admin, with the rule (none when null), created once; its keys sign tokens. */
    protected ScopeModel scope(String name, ScopeRuleModel rule) {
        ScopeModel found = bean(ScopeService.class).findByName(name, null, true);
        if (found != null) return found;
        ScopeModel scope = new ScopeModel();
        scope.setName(name);
        scope.setUrl("http://ui.test");
        scope.setVerificationUrl("http://auth.test");
        scope.setSecretKey(name + "-secret-key-0123456789abcdef0123");
        scope.setRefreshSecretKey(name + "-refresh-key-0123456789abcdef0123");
        scope.setUserDataId(profile("admin").getId());
        scope.setScopeRule(rule);
        return bean(ScopeRepo.class).save(scope);
    }

    /** GreenMail on the mail port of the test settings (GREENMAIL_PORT), for @RegisterExtension. */
    protected static GreenMailExtension greenMail() {
        return new GreenMailExtension(new ServerSetup(
                Integer.parseInt(System.getenv().getOrDefault("GREENMAIL_PORT", "3025")), "127.0.0.1", "smtp"));
    }

    /** The group of the pattern in the body of the last mail, after checking its subject and recipient. */
    protected static String lastMail(GreenMailExtension mail, String to, String subject, String pattern) throws Exception {
        MimeMessage[] received = mail.getReceivedMessages();
        MimeMessage sent = received[received.length - 1];
        assertThat(GreenMailUtil.getAddressList(sent.getAllRecipients())).isEqualTo(to);
        assertThat(sent.getSubject()).isEqualTo(subject);
        Matcher found = Pattern.compile(pattern).matcher(GreenMailUtil.getBody(sent));
        assertThat(found.find()).as(GreenMailUtil.getBody(sent)).isTrue();
        return found.group(1);
    }

    /** What the action prints on System.out. */
    protected static String printed(Executable action) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            action.execute();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Autowired
    private org.springframework.context.ApplicationContext spring;

    protected <T> T bean(Class<T> type) {
        return spring.getBean(type);
    }

    /** The JSON body of a login. */
    public record LoginPasswordBody(String login, String password) {
    }
}
