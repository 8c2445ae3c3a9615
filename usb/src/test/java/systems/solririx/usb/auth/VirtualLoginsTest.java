/*
 * Tests virtual logins, which are extra login and password pairs that each belong to a user's
 * data. It covers creating them through the pages, showing their password once, listing them and
 * restricting edits to the owner. It also covers the REST create, list and delete calls, which
 * need a role. Finally it logs in with a virtual login through the v2 and v3 endpoints. The
 * owner() and virtual() helpers write directly to the repositories, and the run suffix keeps every
 * login made by a test unique.
 */
package systems.solririx.usb.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.web.util.HtmlUtils;

import com.fasterxml.jackson.databind.JsonNode;

import systems.solririx.usb.auth.client.entity.UserData;
import systems.solririx.usb.auth.entity.LoginHistory;
import systems.solririx.usb.auth.entity.VirtualLoginPassword;
import systems.solririx.usb.auth.repository.LoginHistoryRepository;
import systems.solririx.usb.auth.repository.VirtualLoginPasswordRepo;

/** Virtual logins: the pages, the REST API and logging in with them. */
class VirtualLoginsTest extends UsbTestBase {
    /**
     * Base path of the REST calls for virtual logins; create, my and delete/{id} are appended to
     * it.
     */
    static final String API = "/api/v2/auth/virtual";

    @Autowired
    VirtualLoginPasswordRepo virtuals;

    /**
     * JUnit makes a new instance for each test method, so each test gets its own base-36 nanoTime
     * suffix, and owner(prefix) logins made with different prefixes differ within a test.
     */
    final String run = Long.toString(System.nanoTime(), 36);

    @Test
    void addPageCreatesOneWhoseViewShowsThePasswordOnce() throws Exception {
        // admin/admin is a seeded account; it is the only user here that is allowed to create
        // virtual logins.
        MockHttpSession admin = login("admin", "admin");
        // A POST with no parameters is enough to create one; the response redirects to the new
        // item's view page.
        String view = mvc.perform(post("/auth/vlp/save").session(admin)).andReturn().getResponse().getRedirectedUrl();
        assertThat(view).matches("/auth/vlp/view/\\d+");
        String html = mvc.perform(get(view).session(admin)).andReturn().getResponse().getContentAsString();
        // The id follows the 15-character prefix /auth/vlp/view/; for /auth/vlp/view/42 the
        // substring is 42.
        VirtualLoginPassword item = virtuals.findById(Long.valueOf(view.substring(15))).orElseThrow();
        // DOTALL lets .* cross the line breaks between the login cell and the password cell. The
        // reluctant groups stop at each cell's closing tag.
        Matcher shown = Pattern.compile("class=\"login\">(.*?)<.*class=\"password\">(.*?)<", Pattern.DOTALL).matcher(html);
        assertThat(shown.find()).isTrue();
        assertThat(shown.group(1)).isEqualTo(item.getLogin());
        // The page shows the password HTML-escaped, so it is unescaped before hashing and compared
        // with the stored hash.
        assertThat(passwords.toPassword(HtmlUtils.htmlUnescape(shown.group(2)))).isEqualTo(item.getPassword());
        // After the view, only the hash remains and the plain password is no longer kept.
        assertThat(item.getPlainPassword()).isNull();
        // The new item belongs to the user data of the logged-in admin.
        assertThat(item.getUserDataId()).isEqualTo(users.findByLogin("admin").orElseThrow().getId());
        // A second view of the same item is forbidden, so the password can be read only once.
        mvc.perform(get(view).session(admin)).andExpect(status().isForbidden());
        // without ROLE_CREATE_VIRTUAL the add form comes back with the message
        mvc.perform(post("/auth/vlp/save").session(login(owner("p").getLogin(), "pw")))
                .andExpect(redirectedUrl("/auth/vlp/add?message=pages.auth.vlp.error_on_creating_virtual_user"));
    }

    @Test
    void listShowsOwnOnesAndOnlyTheOwnerDeactivatesOne() throws Exception {
        UserData owner = owner("o");
        MockHttpSession session = login(owner.getLogin(), "pw");
        VirtualLoginPassword own = virtual(owner), others = virtual(owner("x"));
        // The list must contain only the session user's own virtual logins.
        mvc.perform(get("/auth/vlp/list").session(session))
                .andExpect(content().string(allOf(containsString(own.getLogin()), not(containsString(others.getLogin())))));
        mvc.perform(get("/auth/vlp/edit/" + others.getId()).session(session)).andExpect(status().isForbidden());
        // Saving someone else's item is forbidden even when the only change is the active flag.
        mvc.perform(post("/auth/vlp/save").session(session).param("id", others.getId().toString()).param("_isActive", "on"))
                .andExpect(status().isForbidden());
        // The _isActive marker sent without an isActive field makes Spring bind the checkbox as
        // false, which deactivates the item.
        mvc.perform(post("/auth/vlp/save").session(session).param("id", own.getId().toString()).param("_isActive", "on"))
                .andExpect(redirectedUrl("/auth/vlp/list"));
        assertThat(virtuals.findById(own.getId()).orElseThrow().getIsActive()).isFalse();
        // The refused save must leave the other owner's item active.
        assertThat(virtuals.findById(others.getId()).orElseThrow().getIsActive()).isTrue();
    }

    @Test
    void restCreatesForRoleHoldersAndListsAndDeletesOwnOnes() throws Exception {
        // Without an Authorization header, the create call is refused as unauthenticated, not as
        // forbidden.
        mvc.perform(post(API + "/create")).andExpect(status().isUnauthorized());
        String admin = bearer("admin", "admin");
        // The create response returns the new id and its plain password; the database keeps only
        // the hash.
        JsonNode created = json(mvc.perform(post(API + "/create").header("Authorization", admin)).andExpect(status().isOk()));
        long id = created.get("id").asLong();
        assertThat(passwords.toPassword(created.get("plainPassword").asText())).isEqualTo(virtuals.findById(id).orElseThrow().getPassword());
        // The JsonPath filter picks the new item out of the admin's list by id, whatever else that
        // list holds.
        mvc.perform(get(API + "/my").header("Authorization", admin))
                .andExpect(jsonPath("$[?(@.id == " + id + ")].login").value(created.get("login").asText()));

        // A user with no roles can log in, but can neither create virtual logins nor touch ones it
        // does not own.
        String plain = bearer(owner("r").getLogin(), "pw");
        mvc.perform(post(API + "/create").header("Authorization", plain)).andExpect(status().isForbidden());
        mvc.perform(get(API + "/my").header("Authorization", plain)).andExpect(content().json("[]"));
        // The delete must be refused for a non-owner before the owner deletes the same item.
        mvc.perform(delete(API + "/delete/" + id).header("Authorization", plain)).andExpect(status().isForbidden());
        mvc.perform(delete(API + "/delete/" + id).header("Authorization", admin)).andExpect(status().isOk());
        assertThat(virtuals.findById(id)).isEmpty();
    }

    @Test
    void loginGivesTheOwnersTokenAndRefusesAWrongPasswordAnInactiveOneAndABlockedOwner(
            @Autowired LoginHistoryRepository history) throws Exception {
        UserData owner = owner("l");
        VirtualLoginPassword item = virtual(owner);
        mvc.perform(v2(item.getLogin(), "vpw")).andExpect(jsonPath("$.userData.login").value(owner.getLogin()))
                .andExpect(jsonPath("$.token").isNotEmpty());
        mvc.perform(v3(item.getLogin(), "vpw")).andExpect(jsonPath("$.dto.userData.login").value(owner.getLogin()))
                .andExpect(jsonPath("$.dto.token").isNotEmpty());
        // The owner is new to this test, so filtering by its login leaves exactly the two virtual
        // logins above. Both are recorded under the owner's login, not under the virtual one.
        assertThat(history.findAll()).filteredOn(h -> owner.getLogin().equals(h.getLogin()))
                .extracting(LoginHistory::getAuthorizationType).containsExactly("VIRTUAL", "VIRTUAL");

        mvc.perform(v2(item.getLogin(), "wrong")).andExpect(status().isForbidden());
        mvc.perform(v3(item.getLogin(), "wrong")).andExpect(status().isForbidden());
        // Deactivating the item must refuse even the correct password; v3 also names the error.
        item.setIsActive(false);
        virtuals.save(item);
        mvc.perform(v2(item.getLogin(), "vpw")).andExpect(status().isForbidden());
        mvc.perform(v3(item.getLogin(), "vpw")).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.error").value("VirtualUserAuthorizationException"));
        // The item is reactivated so that the next refusal can only come from the blocked owner.
        item.setIsActive(true);
        virtuals.save(item);
        owner.setBlocked(true);
        users.save(owner);
        mvc.perform(v3(item.getLogin(), "vpw")).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.error").value("UserIsBlockedException"));
    }

    /** A user (password "pw") with its user data and no roles. */
    private UserData owner(String prefix) {
        // The user data is tied to the new login only through the same login string; the password
        // is "pw" from newLogin.
        UserData data = new UserData();
        data.setLogin(newLogin(prefix + run).getLogin());
        data.setBlocked(false);
        return users.save(data);
    }

    /** An active, already viewed virtual login of the owner, password "vpw". */
    private VirtualLoginPassword virtual(UserData owner) {
        VirtualLoginPassword item = new VirtualLoginPassword();
        // The "v" prefix on the owner's unique login keeps the virtual login unique and distinct
        // from every real login.
        item.setLogin("v" + owner.getLogin());
        item.setPassword(passwords.toPassword("vpw"));
        item.setIsActive(true);
        item.setViewed(true);
        item.setUserDataId(owner.getId());
        return virtuals.save(item);
    }

    /**
     * Older endpoint for virtual logins; its response holds userData and token at the top level.
     */
    private RequestBuilder v2(String login, String password) {
        return post("/api/v2/auth/authorize_virtual_user").contentType(MediaType.APPLICATION_JSON).content(credentials(login, password));
    }

    /**
     * Common v3 login endpoint, with the AUTH-TYPE header set to VIRTUAL. Its response wraps
     * userData and token in dto, and errors name the exception class.
     */
    private RequestBuilder v3(String login, String password) {
        return post("/api/v3/auth/login").header("AUTH-TYPE", "VIRTUAL").contentType(MediaType.APPLICATION_JSON)
                .content(credentials(login, password));
    }
}
