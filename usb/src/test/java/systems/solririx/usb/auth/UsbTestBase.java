package systems.solririx.usb.auth;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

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

    /** Logs in through the login page; the returned session holds the login. */
    protected MockHttpSession login(String login, String password) throws Exception {
        return (MockHttpSession) mvc.perform(post("/login").param("login", login).param("password", password))
                .andReturn().getRequest().getSession(false);
    }
}
