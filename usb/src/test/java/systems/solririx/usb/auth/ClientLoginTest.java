/*
 * Runs the full server on a random port and drives /client_login with one MockMvc session. It
 * checks that a page needing login redirects there and remembers itself in the session attribute
 * "redirect". It also checks that the page is returned to once after a successful login, and that
 * logout sends the next request back to the login page.
 */
package systems.solririx.usb.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;

import systems.solririx.usb.auth.client.remote.AuthClient;

/** /client_login logs in through AuthClient, which calls this program's REST login on a real port. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ClientLoginTest extends UsbTestBase {
    @LocalServerPort
    int port;
    @Autowired
    AuthClient client;

    @BeforeEach
    void pointTheClientAtThisServer() {
        // authPath is set by reflection before each test so that AuthClient's REST calls reach the
        // random port of this very server.
        ReflectionTestUtils.setField(client, "authPath", "http://127.0.0.1:" + port + "/api/v2/auth");
    }

    @Test
    void clientLoginGoesOnceToThePageThatNeededIt() throws Exception {
        MockHttpSession session = new MockHttpSession();
        mvc.perform(get("/client_login").session(session)).andExpect(content().string(containsString("name=\"password\"")));
        mvc.perform(get("/admin").session(session)).andExpect(redirectedUrl("/client_login"));
        assertThat(session.getAttribute("redirect")).isEqualTo("/admin");

        // A wrong password redirects back with the message as a query parameter, URL-encoded with
        // + for spaces, and the saved target survives for the next try.
        mvc.perform(post("/client_login").session(session).param("login", "admin").param("password", "wrong"))
                .andExpect(redirectedUrl("/client_login?message=User+login+password+is+incorrect"));
        mvc.perform(post("/client_login").session(session).param("login", "admin").param("password", "admin"))
                .andExpect(redirectedUrl("/admin"));
        // The saved target is removed once used, so it leads back only once.
        assertThat(session.getAttribute("redirect")).isNull();
        mvc.perform(get("/").session(session)).andExpect(content().string(containsString("<strong class=\"user\">admin</strong>")));
    }

    @Test
    void logoutEndsTheSessionLogin() throws Exception {
        MockHttpSession session = new MockHttpSession();
        // With no saved target, the successful login goes to /.
        mvc.perform(post("/client_login").session(session).param("login", "admin").param("password", "admin"))
                .andExpect(redirectedUrl("/"));
        mvc.perform(get("/login/logout").session(session)).andExpect(redirectedUrl("/client_login"));
        mvc.perform(get("/").session(session)).andExpect(redirectedUrl("/client_login"));
        // The redirected home request stores / as the next target.
        assertThat(session.getAttribute("redirect")).isEqualTo("/");
    }
}
