/*
 * Exercises the /client_login page end to end. The GET renders the login form and turns the
 * message parameter into readable text. A wrong password redirects back with the error in the
 * query, and the right password redirects to the root.
 */
package systems.solririx.auth;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/** /client_login logs in through AuthClient, which calls this program's own /api/v2/auth/login on a real port. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "servers.auth.path=http://127.0.0.1:${local.server.port}/api/v2/auth")
class ClientLoginPageTest extends AuthTestBase {

    @Test
    void logsInThroughTheOwnRestLogin() throws Exception {
        // A plain GET without parameters must already contain the password input, so the form
        // renders before any message is set.
        mvc.perform(get("/client_login")).andExpect(content().string(containsString("name=\"password\"")));
        mvc.perform(get("/client_login").param("message", "user_not_found"))
                .andExpect(content().string(containsString("Wrong login or password")));
        // The error travels form-encoded in the redirect, with spaces as plus signs, so changing
        // either the message wording or its encoding changes the expected URL.
        mvc.perform(post("/client_login").param("login", "admin").param("password", "wrong"))
                .andExpect(redirectedUrl("/client_login?message=User+login+password+is+incorrect"));
        // Uses the admin account with password admin, which the other test classes in this package
        // also log in with.
        mvc.perform(post("/client_login").param("login", "admin").param("password", "admin")).andExpect(redirectedUrl("/"));
    }
}
