/*
 * Checks the seeded admin login and its roles, the server-rendered login form, and session login
 * that lands on the welcome page. It also covers the redirect and message shown for a wrong
 * password, and the output of PasswordService.main. Sessions come from the shared login helper of
 * UsbTestBase.
 */
package systems.solririx.usb.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.stream.Collectors;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.repository.UserRoleRepo;
import systems.solririx.usb.auth.role_validator.entity.UserRole;
import systems.solririx.usb.auth.util.PasswordService;

class LoginPageTest extends UsbTestBase {
    @Autowired
    UserRoleRepo roles;

    @Test
    void startsWithSeededAdminAndRoles() {
        LoginPassword admin = logins.findByLogin("admin").orElseThrow();
        // The stored value equals PasswordService.tpw applied to the plain password, so the seed
        // goes through the same transform as a login check.
        assertThat(admin.getPassword()).isEqualTo(PasswordService.tpw("admin"));
        assertThat(passwords.getRoles(admin).stream().map(UserRole::getRole).collect(Collectors.toList()))
                .contains("ROLE_ADMIN", "ROLE_USER", "ROLE_CREATE_VIRTUAL");
        // ROLE_USER is auto-apply; ProfilePagesTest expects new sign-ups to receive exactly this
        // role.
        assertThat(roles.getByRole("ROLE_USER").get(0).getAutoApply()).isTrue();
    }

    @Test
    void loginPageShowsTheForm() throws Exception {
        mvc.perform(get("/login")).andExpect(status().isOk())
                .andExpect(content().string(Matchers.allOf(Matchers.containsString("name=\"login\""),
                        Matchers.containsString("name=\"password\""), Matchers.containsString("name=\"twoFactorCode\""))));
    }

    @Test
    void loginKeepsTheUserInTheSessionAndWelcomesIt() throws Exception {
        // A correct form login redirects to the root page.
        mvc.perform(post("/login").param("login", "admin").param("password", "admin"))
                .andExpect(redirectedUrl("/"));
        // The session from the helper renders the welcome page with the login name and its roles.
        MockHttpSession session = login("admin", "admin");
        mvc.perform(get("/").session(session)).andExpect(status().isOk())
                .andExpect(content().string(Matchers.allOf(Matchers.containsString("<strong class=\"user\">admin</strong>"),
                        Matchers.containsString("<li>ROLE_ADMIN</li>"))));
    }

    @Test
    void wrongPasswordEndsOnClientLoginWithTheMessage() throws Exception {
        // A wrong password redirects with a message code; the client_login page turns the code
        // into readable text.
        mvc.perform(post("/login").param("login", "admin").param("password", "wrong"))
                .andExpect(redirectedUrl("/client_login?message=user_not_found"));
        mvc.perform(get("/client_login").param("message", "user_not_found"))
                .andExpect(content().string(Matchers.containsString("Wrong login or password")));
    }

    @Test
    void passwordServiceMainPrintsTheAdminHash() throws Throwable {
        // The printed output is pinned to a fixed value; trim drops the line break that comes
        // after it.
        assertThat(printed(() -> PasswordService.main(new String[0])).trim()).isEqualTo("7a746015f341b9d6371a556a765c8816");
    }
}
