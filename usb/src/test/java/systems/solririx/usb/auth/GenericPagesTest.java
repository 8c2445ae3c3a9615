/*
 * Exercises the generic list, add and edit pages and the roles REST API with two sessions: the
 * admin, and a plain user created fresh for each test. Tests share one database, so every name
 * carries the run suffix and lookups go by that unique name. Each scenario first makes the admin's
 * changes. It then checks that the plain user or an anonymous request is refused, and that the
 * refused request changed nothing in the repositories.
 */
package systems.solririx.usb.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.matchesPattern;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

import com.fasterxml.jackson.databind.JsonNode;

import systems.solririx.usb.auth.client.LoginPassword;
import systems.solririx.usb.auth.repository.ServerConfigRepo;
import systems.solririx.usb.auth.repository.SubscriptionRepo;
import systems.solririx.usb.auth.repository.UserRoleRepo;
import systems.solririx.usb.auth.util.PasswordService;

/** The generic list/add/edit pages (SecurityBasedPage and the framework) and the roles REST API. */
class GenericPagesTest extends UsbTestBase {
    @Autowired
    UserRoleRepo roles;
    @Autowired
    ServerConfigRepo servers;
    @Autowired
    SubscriptionRepo subscriptions;

    /**
     * Base-36 form of System.nanoTime(), e.g. 1000000 gives lfls; JUnit builds a new instance per
     * test by default, so each test gets its own suffix.
     */
    final String run = Long.toString(System.nanoTime(), 36);
    MockHttpSession admin;
    MockHttpSession plain;
    LoginPassword plainLogin;

    @BeforeEach
    void users() throws Exception {
        admin = login("admin", "admin");
        // A fresh plain login per test, logged in with the password pw.
        plainLogin = newLogin("plain" + run);
        plain = login(plainLogin.getLogin(), "pw");
    }

    @Test
    void usersPageAddsListsAndEditsLoginsAndLetsAPlainUserEditOnlyItsOwn() throws Exception {
        String login = "user" + run;
        // Saving a login without an id adds it; UsersPageService hashes the password and creates
        // the user data, so the profile page it redirects to can open.
        mvc.perform(post("/auth/users/save").session(admin).param("login", login).param("password", "secret"))
                .andExpect(redirectedUrl("/auth/profile/view/login/" + login));
        LoginPassword added = logins.findByLogin(login).orElseThrow();
        assertThat(added.getPassword()).isEqualTo(passwords.toPassword("secret"));
        // Descending order by login with a page of 500 puts the new login, starting with user,
        // before admin, which the pattern checks.
        mvc.perform(get("/auth/users/list").session(admin).param("orderBy", "login").param("asc", "false").param("size", "500"))
                .andExpect(content().string(allOf(containsString("<td>" + login + "</td>"),
                        matchesPattern("(?s).*>" + login + "<.*>admin<.*"))));
        // an empty password keeps the stored one; the two-factor flag is edited
        mvc.perform(post("/auth/users/save").session(admin).param("id", added.getId().toString())
                        .param("login", login).param("password", "").param("twoFactor", "true"))
                .andExpect(redirectedUrl("/auth/profile/view/login/" + login));
        LoginPassword edited = logins.findByLogin(login).orElseThrow();
        assertThat(edited.getTwoFactor()).isTrue();
        assertThat(edited.getPassword()).isEqualTo(added.getPassword());

        String own = "/auth/users/edit/" + plainLogin.getId();
        // The plain user's own edit page shows its login in the form.
        mvc.perform(get(own).session(plain)).andExpect(content().string(containsString("value=\"" + plainLogin.getLogin() + "\"")));
        // Another login's edit page and save are both 403, and that login keeps its name.
        mvc.perform(get("/auth/users/edit/" + added.getId()).session(plain)).andExpect(status().isForbidden());
        mvc.perform(post("/auth/users/save").session(plain).param("id", added.getId().toString()).param("login", "stolen" + run))
                .andExpect(status().isForbidden());
        assertThat(logins.findByLogin(login)).isPresent();
        // Without a session the save redirects to /client_login and nothing is stored.
        mvc.perform(post("/auth/users/save").param("login", "anonymous" + run).param("password", "x"))
                .andExpect(redirectedUrl("/client_login"));
        assertThat(logins.findByLogin("anonymous" + run)).isEmpty();
    }

    @Test
    void changePasswordHashesTheNewPasswordForTheOwnerOnly() throws Exception {
        // The edit_user path takes the UserData id, while the form's hidden id is the
        // LoginPassword id; the owner's page must show both.
        Long userDataId = users.findByLogin(plainLogin.getLogin()).orElseThrow().getId();
        mvc.perform(get("/auth/change_password/edit_user/" + userDataId).session(plain))
                .andExpect(content().string(allOf(containsString("<strong>" + plainLogin.getLogin() + "</strong>"),
                        containsString("name=\"id\" value=\"" + plainLogin.getId() + "\""))));
        // The test expects id 1 in both path forms to belong to someone else, hence 403.
        mvc.perform(get("/auth/change_password/edit_user/1").session(plain)).andExpect(status().isForbidden());
        mvc.perform(get("/auth/change_password/edit/1").session(plain)).andExpect(status().isForbidden());
        String save = "/auth/change_password/save";
        mvc.perform(post(save).session(plain).param("id", "1").param("password", "x")).andExpect(status().isForbidden());
        // A save naming another id, or no id at all, is 403.
        mvc.perform(post(save).session(plain).param("password", "x")).andExpect(status().isForbidden());
        // An empty password redirects back to the owner's edit form.
        mvc.perform(post(save).session(plain).param("id", plainLogin.getId().toString()).param("password", ""))
                .andExpect(redirectedUrl("/auth/change_password/edit/" + plainLogin.getId()));
        mvc.perform(post(save).session(plain).param("id", plainLogin.getId().toString()).param("password", "new-pw"))
                .andExpect(redirectedUrl("/auth/profile/view/login/" + plainLogin.getLogin()));
        // The new password works for form login, which redirects to /.
        mvc.perform(post("/login").param("login", plainLogin.getLogin()).param("password", "new-pw")).andExpect(redirectedUrl("/"));
        // The admin's hash still equals tpw("admin"), so none of the refused saves above changed
        // it.
        assertThat(logins.findByLogin("admin").orElseThrow().getPassword()).isEqualTo(PasswordService.tpw("admin"));
    }

    @Test
    void rolesPageRefusesATakenNameAndIsForAdminsOnly() throws Exception {
        long count = roles.count();
        // Saving a name already taken, here ROLE_USER, redirects with the message key and adds no
        // row.
        mvc.perform(post("/admin/roles/save").session(admin).param("role", "ROLE_USER"))
                .andExpect(redirectedUrl("/admin/roles/add?message=role_already_exists"));
        assertThat(roles.count()).isEqualTo(count);
        // The add page renders that key as readable text.
        mvc.perform(get("/admin/roles/add").session(admin).param("message", "role_already_exists"))
                .andExpect(content().string(containsString("A role with this name already exists")));

        String role = "ROLE_T" + run;
        mvc.perform(post("/admin/roles/save").session(admin).param("role", role)).andExpect(redirectedUrl("/admin/roles/list"));
        Long id = roles.getByRole(role).get(0).getId();
        // Saving with the id edits the same row, here switching autoApplyOnVirtualUser on.
        mvc.perform(post("/admin/roles/save").session(admin).param("id", id.toString()).param("role", role)
                .param("autoApplyOnVirtualUser", "true")).andExpect(redirectedUrl("/admin/roles/list"));
        assertThat(roles.findById(id).orElseThrow().getAutoApplyOnVirtualUser()).isTrue();
        mvc.perform(get("/admin/roles/list").session(admin).param("size", "500")).andExpect(content().string(containsString(role)));
        // The assign page for the role shows its name and id.
        mvc.perform(get("/admin/roles/assign/" + id).session(admin)).andExpect(content().string(allOf(
                containsString("<strong class=\"role\">" + role + "</strong>"), containsString("<span class=\"role-id\">" + id + "</span>"))));

        // The plain user gets 403 on list, assign and save, and the role keeps its name.
        mvc.perform(get("/admin/roles/list").session(plain)).andExpect(status().isForbidden());
        mvc.perform(get("/admin/roles/assign/" + id).session(plain)).andExpect(status().isForbidden());
        mvc.perform(post("/admin/roles/save").session(plain).param("id", id.toString()).param("role", "ROLE_MINE" + run))
                .andExpect(status().isForbidden());
        assertThat(roles.findById(id).orElseThrow().getRole()).isEqualTo(role);
    }

    @Test
    void serversPageOffersTheServerTypesAndListsThemByLabel() throws Exception {
        String host = "ldap-" + run + ".local";
        // The add form offers each server type as an option with its numeric value, so type 1
        // posted below means LDAP.
        mvc.perform(get("/admin/servers/add").session(admin))
                .andExpect(content().string(allOf(containsString("<option value=\"0\">FILE_STORAGE</option>"),
                        containsString("<option value=\"1\">LDAP</option>"))));
        mvc.perform(post("/admin/servers/save").session(admin).param("host", host).param("port", "389").param("type", "1"))
                .andExpect(redirectedUrl("/admin/servers/list"));
        Long id = servers.findAll().stream().filter(s -> host.equals(s.getHost())).findFirst().orElseThrow().getId();
        // Saving with the id updates the port from 389 to 636.
        mvc.perform(post("/admin/servers/save").session(admin).param("id", id.toString()).param("host", host).param("port", "636")
                .param("type", "1")).andExpect(redirectedUrl("/admin/servers/list"));
        assertThat(servers.findById(id).orElseThrow().getPort()).isEqualTo(636);
        // The list shows the host, then the port, and later the type by its label rather than its
        // number.
        mvc.perform(get("/admin/servers/list").session(admin).param("size", "500"))
                .andExpect(content().string(matchesPattern("(?s).*<td>" + host + "</td>\\s*<td>636</td>.*?<td>LDAP</td>.*")));
        // Listing and saving servers are refused to the plain user.
        mvc.perform(get("/admin/servers/list").session(plain)).andExpect(status().isForbidden());
        mvc.perform(post("/admin/servers/save").session(plain).param("host", "x").param("type", "0")).andExpect(status().isForbidden());
    }

    @Test
    void subscriptionsPageAddsAndEditsForAdminsOnly() throws Exception {
        String name = "Sub " + run;
        // Price and duration arrive as text parameters and are bound to a long price and an int
        // duration, which the assertions below compare.
        mvc.perform(post("/admin/subscriptions/save").session(admin).param("name", name).param("price", "500")
                .param("durationInDays", "30")).andExpect(redirectedUrl("/admin/subscriptions/list"));
        Long id = subscriptions.findAll().stream().filter(s -> name.equals(s.getName())).findFirst().orElseThrow().getId();
        // The edit changes price, duration and allowMultiplePurchases on the row found by name.
        mvc.perform(post("/admin/subscriptions/save").session(admin).param("id", id.toString()).param("name", name)
                        .param("price", "450").param("durationInDays", "31").param("allowMultiplePurchases", "true"))
                .andExpect(redirectedUrl("/admin/subscriptions/list"));
        assertThat(subscriptions.findById(id).orElseThrow()).satisfies(s -> {
            assertThat(s.getPrice()).isEqualTo(450L);
            assertThat(s.getDurationInDays()).isEqualTo(31);
            assertThat(s.getAllowMultiplePurchases()).isTrue();
        });
        // The edit form shows the stored price.
        mvc.perform(get("/admin/subscriptions/edit/" + id).session(admin)).andExpect(content().string(containsString("value=\"450\"")));
        // The plain user is refused both the add and edit forms.
        mvc.perform(get("/admin/subscriptions/add").session(plain)).andExpect(status().isForbidden());
        mvc.perform(get("/admin/subscriptions/edit/" + id).session(plain)).andExpect(status().isForbidden());
    }

    @Test
    void rolesRestApiListsAddsEditsAndDeletesForAdmins() throws Exception {
        // The REST API is authorized by a bearer header built from a login, not by a page session.
        String token = bearer("admin", "admin");
        String role = "ROLE_R" + run;
        JsonNode added = json(mvc.perform(post("/api/v2/auth/roles/add").header("Authorization", token)
                .contentType(MediaType.APPLICATION_JSON).content("{\"role\":\"" + role + "\"}")).andExpect(status().isOk()));
        // A taken name is 400 with role_already_exists as the message, where the page redirects
        // with the same key instead.
        mvc.perform(post("/api/v2/auth/roles/add").header("Authorization", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"role\":\"ROLE_ADMIN\"}")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("role_already_exists"));
        long id = added.get("id").asLong();
        // PUT edits by the id in the body and answers with the renamed role.
        mvc.perform(put("/api/v2/auth/roles/edit").header("Authorization", token).contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":" + id + ",\"role\":\"" + role + "X\",\"autoApply\":false}")).andExpect(jsonPath("$.role").value(role + "X"));
        // Listing from the new id with limit 1 returns the renamed role first.
        mvc.perform(get("/api/v2/auth/roles/list").header("Authorization", token).param("from", String.valueOf(id)).param("limit", "1"))
                .andExpect(jsonPath("$[0].role").value(role + "X"));

        String plainToken = bearer(plainLogin.getLogin(), "pw");
        // A plain user's token is refused listing and deleting; the admin's delete then removes
        // the row.
        mvc.perform(get("/api/v2/auth/roles/list").header("Authorization", plainToken)).andExpect(status().isForbidden());
        mvc.perform(delete("/api/v2/auth/roles/delete/" + id).header("Authorization", plainToken)).andExpect(status().isForbidden());
        mvc.perform(delete("/api/v2/auth/roles/delete/" + id).header("Authorization", token)).andExpect(status().isOk());
        assertThat(roles.findById(id)).isEmpty();
    }

    @Test
    void pagesRefuseWhatTheirWebFormsSupportDoesNotEnable() throws Exception {
        // Even the admin gets 403 for the change_password add, list and id-less save, and for
        // /list at the root.
        mvc.perform(get("/auth/change_password/add").session(admin)).andExpect(status().isForbidden());
        mvc.perform(get("/auth/change_password/list").session(admin)).andExpect(status().isForbidden());
        mvc.perform(post("/auth/change_password/save").session(admin).param("password", "x")).andExpect(status().isForbidden());
        mvc.perform(get("/list").session(admin)).andExpect(status().isForbidden());
    }
}
