/*
 * Drives the admin REST endpoints through MockMvc, as the seeded admin and as a plain ROLE_USER
 * user, and checks both the answers and the stored rows. Helpers build tokens, role and login ids,
 * fresh scopes and filter-case JSON. The hosts helper posts a /data query to the servers endpoint
 * and always ands it with a per-test marker in serverParam, so rows of other tests or runs never
 * match. Each test creates its own rows under unique names or markers, then edits, lists and
 * deletes them. Most tests also check that a token without ROLE_ADMIN is refused.
 */
package systems.solririx.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import systems.solririx.auth.repository.UserRoleRepo;
import systems.solririx.auth.repository.UserSettingRepo;
import systems.solririx.auth.service.UserInScopeService;
import systems.solririx.shared.scopes.model.ScopeModel;
import systems.solririx.shared.scopes.repository.ScopeRepo;

/**
 * The admin and CRUD REST APIs (servers, role assignments, memberships, settings, scope keys) and
 * the generic rules under them: filters, paging, sorting, validation, deletion by REMOVE (MARK: ProfileApiTest).
 */
class AdminApiTest extends AuthTestBase {

    /**
     * Sends the request through call and requires 200. An empty answer gives null rather than a
     * parse error; any other answer gives the parsed JSON tree, so callers that chain get need an
     * answer with content.
     */
    private JsonNode ok(MockHttpServletRequestBuilder request, String token, String body) throws Exception {
        String answer = call(request, token, body).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return answer.isEmpty() ? null : json.readTree(answer);
    }

    /**
     * The seeded admin: user returns the existing login unchanged, so its seeded roles stay as
     * they are.
     */
    private String admin() throws Exception {
        return token("admin", "admin");
    }

    /** The token of a user of scope main without ROLE_ADMIN. */
    private String plain() throws Exception {
        // Created with ROLE_USER of main on the first call and reused after that, because user
        // leaves an existing login as it is.
        return token("admin-api-user", "Pass#word1", "ROLE_USER");
    }

    /**
     * getByRole can return the role of each scope; the filter keeps the one of scope main, and
     * orElseThrow fails the test when main lacks that role.
     */
    private Long roleId(String role) {
        return bean(UserRoleRepo.class).getByRole(role).stream().filter(r -> SCOPE.equals(r.getScope().getName())).findFirst()
                .orElseThrow().getId();
    }

    /**
     * The id of the LoginPassword row, not of the UserData profile; the r2u bodies carry it in
     * their password field.
     */
    private Long loginId(String login) {
        return loginPassword(login).getId();
    }

    /**
     * The nanoTime suffix makes each call create a new scope without a rule, e.g. members-1234567
     * and then members-1234890; a repeated name would return the stored scope instead.
     */
    private ScopeModel scope(String prefix) {
        return scope(prefix + System.nanoTime(), null);
    }

    /** A filter case as JSON; more = further members, e.g. ,"insensitive":true. */
    private static String c(String field, String operation, Object value, String more) {
        // Strings are quoted and any other value is written as its text, so 6 stays a JSON number
        // and List.of(1, 3) becomes [1, 3]. more is pasted before the closing brace, so it must
        // start with a comma. Example: c("type", "EQUALS", 6, "") gives
        // {"field":"type","operation":"EQUALS","value":6}.
        return "{\"field\":\"" + field + "\",\"operation\":\"" + operation + "\",\"value\":"
                + (value instanceof String ? "\"" + value + "\"" : value) + more + "}";
    }

    /** The hosts of the servers found by /data with the marker case and the given cases (and paging). */
    private List<String> hosts(String admin, String marker, String cases, String paging) throws Exception {
        // The marker case comes first, so a non-empty cases string must start with a comma to
        // continue the array; paging is pasted after the array, e.g. ,"limit":2.
        JsonNode page = ok(post("/api/v2/auth/servers/data"), admin,
                "{\"cases\":[" + c("serverParam", "EQUALS", marker, "") + cases + "]" + paging + "}");
        List<String> hosts = new ArrayList<>();
        page.get("content").forEach(row -> hosts.add(row.get("host").asText()));
        // With paging, totalElements is appended as a last entry such as "total 3", so one
        // containsExactly checks both the rows of the page, in order, and the count over all
        // pages.
        if (!paging.isEmpty()) hosts.add("total " + page.get("totalElements"));
        return hosts;
    }

    @Test
    void serversCrudFormFiltersAndPaging() throws Exception {
        String admin = admin();
        // findValuesAsText gathers every name member under fields; the names must come in exactly
        // this order, while the type values only have to include these three.
        JsonNode form = ok(get("/api/v2/auth/servers/form"), admin, null);
        assertThat(form.get("fields").findValuesAsText("name"))
                .containsExactly("id", "host", "port", "userName", "password", "serverParam", "type", "active");
        assertThat(form.get("fields").findValuesAsText("type")).contains("password", "checkbox", "number");

        // Stored in serverParam of the three rows below, so each marker-filtered query sees only
        // them.
        String marker = "m" + System.nanoTime();
        List<Long> ids = new ArrayList<>();
        // Each string closes the host's quote itself and adds port and type; the body then appends
        // active and serverParam. The rows are alpha (port 1, type 5), BETA (port 2, type 6) and
        // gamma (port 3, type 6).
        for (String row : List.of("alpha.example\",\"port\":1,\"type\":5", "BETA.example\",\"port\":2,\"type\":6",
                "gamma.other\",\"port\":3,\"type\":6")) {
            ids.add(ok(post("/api/v2/auth/servers/add"), admin, "{\"host\":\"" + row + ",\"active\":false,\"serverParam\":\"" + marker + "\"}")
                    .get("id").asLong());
        }
        // /list is not filtered by the marker, so it asks for up to 500 rows and only checks that
        // the three are among them.
        assertThat(ok(get("/api/v2/auth/servers/list?limit=500"), admin, null).findValuesAsText("host"))
                .contains("alpha.example", "BETA.example", "gamma.other");

        assertThat(hosts(admin, marker, "," + c("type", "EQUALS", 6, ""), "")).containsExactly("BETA.example", "gamma.other");
        assertThat(hosts(admin, marker, "," + c("port", "IN", List.of(1, 3), ""), ""))
                .containsExactly("alpha.example", "gamma.other");
        // With insensitive set, beta.EX matches BETA.example; the same case without it finds
        // nothing, as the next assertion shows.
        assertThat(hosts(admin, marker, "," + c("host", "CONTAINS", "beta.EX", ",\"insensitive\":true"), "")).containsExactly("BETA.example");
        assertThat(hosts(admin, marker, "," + c("host", "CONTAINS", "beta.EX", ""), "")).isEmpty();
        // The value is the string "2" against the numeric port, and the expected result is ports 2
        // and 3.
        assertThat(hosts(admin, marker, "," + c("port", "GREATER_EQUALS", "2", ""), "")).containsExactly("BETA.example", "gamma.other");
        // A case's or list widens it: port 1 or port 3 gives alpha and gamma.
        assertThat(hosts(admin, marker, "," + c("port", "EQUALS", 1, ",\"or\":[" + c("port", "EQUALS", 3, "") + "]"), ""))
                .containsExactly("alpha.example", "gamma.other");
        // A case's and list narrows it: type 6 and port below 3 leaves only BETA, with port 2.
        assertThat(hosts(admin, marker, "," + c("type", "EQUALS", 6, ",\"and\":[" + c("port", "LESS", 3, "") + "]"), ""))
                .containsExactly("BETA.example");
        // Descending by port with limit 2, the first page holds ports 3 and 2, while the total
        // still counts all three matches.
        assertThat(hosts(admin, marker, "", ",\"orderBy\":\"port\",\"asc\":false,\"limit\":2"))
                .containsExactly("gamma.other", "BETA.example", "total 3");
        // Ascending with limit 2, page 1 is the second page, since pages count from 0, so only
        // port 3 remains on it.
        assertThat(hosts(admin, marker, "", ",\"orderBy\":\"port\",\"limit\":2,\"page\":1")).containsExactly("gamma.other", "total 3");

        // The edit sends the whole row by id, marker included, so the row stays findable by the
        // marker query below.
        ok(put("/api/v2/auth/servers/edit"), admin, "{\"id\":" + ids.get(0) + ",\"host\":\"alpha2.example\",\"port\":9,\"type\":5,"
                + "\"active\":false,\"serverParam\":\"" + marker + "\"}");
        assertThat(hosts(admin, marker, "," + c("port", "EQUALS", 9, ""), "")).containsExactly("alpha2.example");
        // Two delete forms: one id in the path, and a JSON array of the other two ids in the body;
        // afterwards the marker matches nothing.
        ok(delete("/api/v2/auth/servers/delete/" + ids.get(0)), admin, null);
        ok(delete("/api/v2/auth/servers/delete"), admin, json.writeValueAsString(ids.subList(1, 3)));
        assertThat(hosts(admin, marker, "", "")).isEmpty();

        // Both add and /data need ROLE_ADMIN, so a ROLE_USER token gets 403.
        String plain = plain();
        call(post("/api/v2/auth/servers/add"), plain, "{\"host\":\"x\"}").andExpect(status().isForbidden());
        call(post("/api/v2/auth/servers/data"), plain, "{}").andExpect(status().isForbidden());
    }

    @Test
    void deassignRemovesTheRoleOnce() throws Exception {
        String admin = admin();
        user("deassign-user", "Pass#word1");
        // Assigns ROLE_USER of main to the new login; the password field of the body holds the
        // LoginPassword id.
        ok(post("/api/v2/auth/r2u/add"), admin, "{\"role\":" + roleId("ROLE_USER") + ",\"password\":" + loginId("deassign-user") + "}");
        // The deassign route sits under the servers path and takes the role id and the login.
        String path = "/api/v2/auth/servers/deassign/" + roleId("ROLE_USER") + "/deassign-user";
        call(post(path), plain(), null).andExpect(status().isForbidden());
        // The first deassign answers true; a second one for the same pair fails with 400, so the
        // role is removed once only.
        assertThat(ok(post(path), admin, null).asBoolean()).isTrue();
        call(post(path), admin, null).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("RoleAlreadyUnAssignedException"));
    }

    @Test
    void roleAssignments() throws Exception {
        String admin = admin();
        user("r2u-user", "Pass#word1");
        Long login = loginId("r2u-user");
        String body = "{\"role\":" + roleId("ROLE_USER") + ",\"password\":" + login + "}";
        JsonNode added = ok(post("/api/v2/auth/r2u/add"), admin, body);
        assertThat(added.get("password").asLong()).isEqualTo(login);
        // Adding the same role and login again is refused with 400 and
        // RoleAlreadyAssignedException.
        call(post("/api/v2/auth/r2u/add"), admin, body).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("RoleAlreadyAssignedException"));
        // Switches the assignment to ROLE_ADMIN of main, so the search below must report only that
        // role id.
        ok(put("/api/v2/auth/r2u/edit"), admin, "{\"id\":" + added.get("id") + ",\"role\":" + roleId("ROLE_ADMIN") + ",\"password\":" + login + "}");
        // a join: the assignments whose login (password.login) is the user's
        JsonNode found = ok(post("/api/v2/auth/r2u/data"), admin, "{\"cases\":[{\"joinOn\":\"password\",\"complex\":true,"
                + "\"field\":\"login\",\"operation\":\"EQUALS\",\"value\":\"r2u-user\"}]}").get("content");
        // The role is serialized as its id, so it is compared as text.
        assertThat(found.findValuesAsText("role")).containsExactly(roleId("ROLE_ADMIN").toString());
        assertThat(ok(get("/api/v2/auth/r2u/list?limit=1000"), admin, null).findValuesAsText("id")).contains(added.get("id").asText());
        ok(delete("/api/v2/auth/r2u/delete/" + added.get("id")), admin, null);
        assertThat(ok(get("/api/v2/auth/r2u/list?limit=1000"), admin, null).findValuesAsText("id")).doesNotContain(added.get("id").asText());

        // A ROLE_USER token may not list assignments (403), and a request without any token may
        // not add one (401).
        call(get("/api/v2/auth/r2u/list"), plain(), null).andExpect(status().isForbidden());
        call(post("/api/v2/auth/r2u/add"), null, body).andExpect(status().isUnauthorized());
    }

    @Test
    void membershipsRefuseDuplicatesAndRemoveRows() throws Exception {
        String admin = admin();
        Long user = user("member-user", "Pass#word1").getId();
        // user already made member-user a member of main, which the duplicate add below relies on.
        Long main = scope(SCOPE, null).getId();
        Long other = scope("members-").getId();
        Long third = scope("members-").getId();

        // A second membership of the same user in main fails validation, with the error reported
        // under data.scope.
        call(post("/api/v2/auth/user_in_scope/add"), admin, "{\"user\":" + user + ",\"scope\":" + main + "}")
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("ValidationFailedException"))
                .andExpect(jsonPath("$.data.scope").exists());
        JsonNode added = ok(post("/api/v2/auth/user_in_scope/add"), admin, "{\"user\":" + user + ",\"scope\":" + other + "}");
        assertThat(added.get("scope").asLong()).isEqualTo(other);
        // The edit moves the membership to the third scope; listing from the row's id with limit 1
        // returns that row first.
        ok(put("/api/v2/auth/user_in_scope/edit"), admin, "{\"id\":" + added.get("id") + ",\"user\":" + user + ",\"scope\":" + third + "}");
        assertThat(ok(get("/api/v2/auth/user_in_scope/list?from=" + added.get("id") + "&limit=1"), admin, null).get(0).get("scope").asLong())
                .isEqualTo(third);
        // delete strategy REMOVE: the row is gone
        ok(delete("/api/v2/auth/user_in_scope/delete/" + added.get("id")), admin, null);
        assertThat(bean(UserInScopeService.class).findById(added.get("id").asLong())).isEmpty();
    }

    @Test
    void addingSettingsAgainUpdatesTheUsersRow() throws Exception {
        String admin = admin();
        // The admin's UserData id, which a settings row refers to through userDataId.
        Long adminId = profile("admin").getId();
        Long id = ok(post("/settings/add"), admin, "{\"language\":\"de\",\"timeZone\":\"Europe/Berlin\"}").get("id").asLong();
        // A second add for the same user returns the same id and overwrites the language, and the
        // repository holds a single row for the admin.
        JsonNode again = ok(post("/settings/add"), admin, "{\"language\":\"fr\",\"timeZone\":\"Europe/Paris\"}");
        assertThat(again.get("id").asLong()).isEqualTo(id);
        assertThat(bean(UserSettingRepo.class).findFirstByUserDataId(adminId).orElseThrow().getLanguage()).isEqualTo("fr");
        assertThat(bean(UserSettingRepo.class).findAll()).filteredOn(s -> adminId.equals(s.getUserDataId())).hasSize(1);
        // Edits by id, then reads the row back by listing from that id with limit 1.
        ok(put("/settings/edit"), admin, "{\"id\":" + id + ",\"language\":\"en\",\"timeZone\":\"UTC\"}");
        assertThat(ok(get("/settings/list?from=" + id + "&limit=1"), admin, null).get(0).get("language").asText()).isEqualTo("en");
        ok(delete("/settings/delete/" + id), admin, null);
        assertThat(bean(UserSettingRepo.class).findById(id)).isEmpty();
    }

    @Test
    void regeneratedScopeKeysSignTokens() throws Exception {
        ScopeModel scope = scope("keys-");
        // Makes admin a member of the new scope so that the login to it at the end can succeed.
        bean(UserInScopeService.class).generateAndSave(profile("admin"), scope);
        String path = "/api/v3/auth/scopes/regenerate_token/id/" + scope.getId();
        // A ROLE_USER token of main may not regenerate keys; admin may.
        call(get(path), plain(), null).andExpect(status().isForbidden());

        JsonNode form = ok(get(path), admin(), null);
        assertThat(form.get("name").asText()).isEqualTo(scope.getName());
        ScopeModel stored = bean(ScopeRepo.class).findById(scope.getId()).orElseThrow();
        // Both stored keys differ from the fixed ones scope() wrote, are at least 32 characters
        // long, and the answer shows the new secretKey.
        assertThat(stored.getSecretKey()).hasSizeGreaterThanOrEqualTo(32).isEqualTo(form.get("secretKey").asText())
                .isNotEqualTo(scope.getSecretKey());
        assertThat(stored.getRefreshSecretKey()).hasSizeGreaterThanOrEqualTo(32).isNotEqualTo(scope.getRefreshSecretKey());
        // Uses mvc.perform rather than call, because call always sets AUTH_SCOPE to main; a token
        // from the new scope shows its regenerated keys sign tokens.
        mvc.perform(post("/api/v3/auth/login").header("AUTH_SCOPE", scope.getName()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"login\":\"admin\",\"password\":\"admin\"}")).andExpect(status().isOk()).andExpect(jsonPath("$.token").isString());
    }
}
