package systems.solririx.usb.auth;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.repository.LoginPasswordRepo;
import systems.solririx.usb.auth.repository.UserDataRepository;
import systems.solririx.usb.auth.util.PasswordService;

/**
 * Base of the usb tests: the whole program (seed data included) against the test database of
 * application-test.properties, driven through MockMvc with the security filters.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class UsbTestBase {
    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected LoginPasswordRepo logins;
    @Autowired
    protected UserDataRepository users;
    @Autowired
    protected PasswordService passwords;

    /** Logs in through the login page; the returned session holds the login. */
    protected MockHttpSession login(String login, String password) throws Exception {
        return (MockHttpSession) mvc.perform(post("/login").param("login", login).param("password", password))
                .andReturn().getRequest().getSession(false);
    }

    /** A new login with the password "pw", no roles and no user data yet. */
    protected LoginPassword newLogin(String login) {
        LoginPassword lp = new LoginPassword();
        lp.setLogin(login);
        lp.setPassword(passwords.toPassword("pw"));
        return logins.save(lp);
    }

    /** The JSON body of a REST login. */
    protected static String credentials(String login, String password) {
        return "{\"login\":\"" + login + "\",\"password\":\"" + password + "\"}";
    }

    /** Logs in through POST /api/v2/auth/login; the Authorization header value ("Bearer " + token). */
    protected String bearer(String login, String password) throws Exception {
        return "Bearer " + json(mvc.perform(post("/api/v2/auth/login").contentType(MediaType.APPLICATION_JSON)
                .content(credentials(login, password)))).get("token").asText();
    }

    protected static JsonNode json(ResultActions result) throws Exception {
        return new ObjectMapper().readTree(result.andReturn().getResponse().getContentAsString());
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
}
