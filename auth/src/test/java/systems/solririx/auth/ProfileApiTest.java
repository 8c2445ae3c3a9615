/*
 * Tests the profile endpoints under /api/v2/auth/profile and the owner check of the generic
 * /settings item controller. Most tests log in their own user through token and then read the
 * stored profile back with profile to confirm what was written. Edits, photo and language apply
 * only to the caller's own rows. Listing scope members needs ROLE_SYNC, and deleting a login needs
 * the admin.
 */
package systems.solririx.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import systems.solririx.auth.service.LoginPasswordService;

/** The profile API under /api/v2/auth/profile, and the owner check of the generic item controllers. */
class ProfileApiTest extends AuthTestBase {
    /**
     * Common prefix for all profile endpoint paths below.
     */
    private static final String PROFILE = "/api/v2/auth/profile";

    @Test
    void editsOnlyTheOwnProfileKeepingLoginAndLanguage() throws Exception {
        String token = token("prof-edit", "pw-edit");
        Long own = profile("prof-edit").getId();
        // Taken one second back, so a lastUpdate stamped within the same second still counts as
        // after it.
        Date before = new Date(System.currentTimeMillis() - 1000);
        // The body also tries to change the login; the answer keeps the original login and the
        // default language en.
        call(put(PROFILE + "/edit"), token, "{\"id\":" + own + ",\"name\":\"Edited\",\"phone\":\"+100\",\"login\":\"other\"}")
                .andExpect(status().isOk()).andExpect(jsonPath("$.name").value("Edited"))
                .andExpect(jsonPath("$.login").value("prof-edit")).andExpect(jsonPath("$.preferredLanguage").value("en"));
        assertThat(profile("prof-edit")).matches(p -> "+100".equals(p.getPhone()) && p.getLastUpdate().after(before));
        Long admin = profile("admin").getId();
        // Pointing the edit at the admin's id is refused with ItemNotUserException, and the
        // admin's name stays unchanged.
        call(put(PROFILE + "/edit"), token, "{\"id\":" + admin + ",\"name\":\"x\"}")
                .andExpect(status().isForbidden()).andExpect(jsonPath("$.error").value("ItemNotUserException"));
        assertThat(profile("admin").getName()).isNotEqualTo("x");
    }

    @Test
    void setsPhotoAndLanguageOfTheCaller() throws Exception {
        String token = token("prof-photo", "pw-photo");
        Long own = profile("prof-photo").getId();
        // The photo URL comes as a request parameter, and the target profile id comes from the
        // path.
        call(post(PROFILE + "/update/photo/" + own).param("url", "/img/me.png"), token, null)
                .andExpect(status().isOk()).andExpect(jsonPath("$.imagePath").value("/img/me.png"));
        // The same call aimed at the admin's profile is refused.
        call(post(PROFILE + "/update/photo/" + profile("admin").getId()).param("url", "/x.png"), token, null)
                .andExpect(status().isForbidden());
        Date before = new Date(System.currentTimeMillis() - 1000);
        // The language comes from the path and applies to the caller's profile, which has no id in
        // the request.
        call(post(PROFILE + "/update_lang/de"), token, null).andExpect(status().isOk());
        assertThat(profile("prof-photo").getPreferredLanguage()).isEqualTo("de");
        assertThat(profile("prof-photo").getLastUpdate()).isAfter(before);
    }

    @Test
    void findsAProfileByEmail() throws Exception {
        String token = token("prof-mail", "pw-mail");
        call(get(PROFILE + "/email/prof-mail"), token, null).andExpect(status().isOk())
                .andExpect(jsonPath("$.login").value("prof-mail"));
        // An unknown address answers 404 rather than an empty body.
        call(get(PROFILE + "/email/nobody@nowhere"), token, null).andExpect(status().isNotFound());
    }

    @Test
    void listsScopeMembersForSyncCallers() throws Exception {
        // The listing endpoints below need ROLE_SYNC; a plain user is refused at the end.
        String sync = token("prof-sync", "pw-sync", "ROLE_SYNC");
        // The time is formatted without a zone and set one second back, so the language update
        // below falls after it.
        String since = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(System.currentTimeMillis() - 1000));
        String plain = token("prof-member", "pw-member");
        // Updating the language changes prof-member's lastUpdate, which places it in the
        // time-filtered list.
        call(post(PROFILE + "/update_lang/fr"), plain, null).andExpect(status().isOk());
        JsonNode all = json.readTree(call(get(PROFILE + "/all/scope/main"), sync, null).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString());
        assertThat(all.findValuesAsText("login")).contains("admin", "prof-member");
        JsonNode recent = json.readTree(call(get(PROFILE + "/all/scope/main").param("time", since), sync, null)
                .andReturn().getResponse().getContentAsString());
        // With the time filter, prof-member is still present but fewer entries come back than in
        // the full list.
        assertThat(recent.findValuesAsText("login")).contains("prof-member").hasSizeLessThan(all.size());
        assertThat(recent.findValuesAsText("hiddenBySystem")).contains("false");
        // The paged variant with limit 1 returns one element, and hasNextPage is true because the
        // scope holds at least admin and prof-member.
        call(get(PROFILE + "/scope/main").param("page", "0").param("limit", "1"), sync, null).andExpect(status().isOk())
                .andExpect(jsonPath("$.content.length()").value(1)).andExpect(jsonPath("$.size").value(1))
                .andExpect(jsonPath("$.hasNextPage").value(true)).andExpect(jsonPath("$.content[0].hiddenBySystem").value(false));
        // A time that is not a date answers 400 with the date parsing message.
        call(get(PROFILE + "/scope/main").param("page", "0").param("limit", "5").param("time", "yesterday"), sync, null)
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("global.exception.parsing_date"));
        call(get(PROFILE + "/all/scope/main"), plain, null).andExpect(status().isForbidden());
    }

    @Test
    void adminDeletesALoginWithItsRolesAndMarksItsProfile() throws Exception {
        // A new login each run, since a deleted login can't be deleted again.
        String login = "prof-gone-" + System.nanoTime();
        String plain = token(login, "pw-gone", "ROLE_USER");
        // The delete path takes the login record's id, not the profile id.
        Long id = loginPassword(login).getId();
        call(delete(PROFILE + "/delete/" + id), plain, null).andExpect(status().isForbidden());
        String admin = token("admin", "admin");
        call(delete(PROFILE + "/delete/" + id), admin, null).andExpect(status().isOk());
        // The login is removed, while the profile stays and is marked hiddenBySystem.
        assertThat(bean(LoginPasswordService.class).findUserByLogin(login)).isEmpty();
        assertThat(profile(login).getHiddenBySystem()).isTrue();
        // Deleting the same id again answers 409 with DeleteNotPossibleException.
        call(delete(PROFILE + "/delete/" + id), admin, null).andExpect(status().isConflict())
                .andExpect(jsonPath("$.error").value("DeleteNotPossibleException"));
    }

    @Test
    void genericEditRefusesAnotherUsersItem() throws Exception {
        String owner = token("prof-owner", "pw-owner");
        String other = token("prof-other", "pw-other");
        // The id of the settings row comes from the add answer, and the edit body is built from
        // it.
        String added = call(post("/settings/add"), owner, "{\"language\":\"de\"}")
                .andReturn().getResponse().getContentAsString();
        String edit = "{\"id\":" + json.readTree(added).get("id") + ",\"language\":\"fr\"}";
        // Another user's edit of the same row is refused; the owner's edit then goes through and
        // returns the new language.
        call(put("/settings/edit"), other, edit).andExpect(status().isForbidden());
        call(put("/settings/edit"), owner, edit)
                .andExpect(status().isOk()).andExpect(jsonPath("$.language").value("fr"));
    }
}
