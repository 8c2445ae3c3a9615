/*
 * Checks that turning global.auth.client.enabled off removes the client login page while the plain
 * login page still answers.
 */
package systems.solririx.usb.auth;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/** With global.auth.client.enabled off the program starts without AuthClient and its /client_login page. */
@TestPropertySource(properties = "global.auth.client.enabled=false")
class ClientLoginOffTest extends UsbTestBase {

    @Test
    void startsWithoutTheClientLogin() throws Exception {
        // A 404 shows the /client_login mapping is gone rather than refused.
        mvc.perform(get("/client_login")).andExpect(status().isNotFound());
        mvc.perform(get("/login")).andExpect(status().isOk());
    }
}
