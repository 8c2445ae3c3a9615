package systems.solririx.auth;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import systems.solririx.auth.client.LoginPassword;
import systems.solririx.auth.client.entity.UserData;
import systems.solririx.auth.repository.UserDataRepository;
import systems.solririx.auth.repository.UserRoleRepo;
import systems.solririx.auth.service.LoginPasswordService;
import systems.solririx.auth.service.RoleToUserService;
import systems.solririx.auth.service.UserInScopeService;
import systems.solririx.shared.scopes.model.ScopeModel;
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
        return mvc.perform(post("/api/v3/auth/login").header("AUTH_SCOPE", SCOPE).contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(new LoginPasswordBody(login, password))));
    }

    /** The answer of a successful login (AuthorizeResponse) as JSON. */
    protected JsonNode loggedIn(String login, String password) throws Exception {
        return json.readTree(login(login, password).andReturn().getResponse().getContentAsString());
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
                    .forEach(r -> bean(RoleToUserService.class).applyRole(r, logins.findUserByLogin(login).orElseThrow()));
        }
        return user;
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
