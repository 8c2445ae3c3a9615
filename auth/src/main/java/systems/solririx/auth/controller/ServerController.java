/*
 * Serves admin-only REST endpoints under api/v2/auth/servers for listing, adding, editing and
 * deleting server configuration entries, plus one endpoint that removes a role from a login. Each
 * list, add, edit and delete method, and the form and data fetch methods, carries a role
 * annotation and hands its arguments straight to the default method of the matching
 * item-controller interface. The class-level Secured annotation and each method's WithRole both
 * name ROLE_ADMIN. A static block registers a role searcher with the shared search registry when
 * the class is initialized.
 */
package systems.solririx.auth.controller;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import systems.solririx.auth.entity.ServerConfig;
import systems.solririx.auth.form.ServerConfigForm;
import systems.solririx.auth.service.RoleServiceImpl;
import systems.solririx.auth.service.ServerConfigService;
import systems.solririx.shared.annotations.WebFormsSupport;
import systems.solririx.shared.annotations.security.Secured;
import systems.solririx.shared.annotations.security.WithRole;
import systems.solririx.shared.config.WebContext;
import systems.solririx.shared.controller.SearchEntityApi;
import systems.solririx.shared.controller.SearcherInfo;
import systems.solririx.shared.controller.forms.Serviceable;
import systems.solririx.shared.controller.items.AddItemController;
import systems.solririx.shared.controller.items.DeleteItemController;
import systems.solririx.shared.controller.items.EditItemController;
import systems.solririx.shared.controller.items.ListItemController;
import systems.solririx.shared.controller.items.magic.MagicRequest;
import systems.solririx.shared.exceptions.ItemDoesNotContainsIdValueException;
import systems.solririx.shared.exceptions.ItemForAddContainsIdException;
import systems.solririx.shared.exceptions.ItemNotFoundException;
import systems.solririx.shared.exceptions.ItemNotUserException;
import systems.solririx.shared.exceptions.UnmodifiedItemSaveAttemptException;
import systems.solririx.shared.utils.ApplicationContext;
import systems.solririx.shared.utils.GeneratedPojoList;

@RestController
@RequestMapping("api/v2/auth/servers")
@Secured(roles = {"ROLE_ADMIN"})
@CrossOrigin
@WebFormsSupport(ServerConfigService.class)
public class ServerController extends ApplicationContext implements Serviceable,
        DeleteItemController, AddItemController<ServerConfig, ServerConfigForm>,
        EditItemController<ServerConfig, ServerConfigForm>,
        ListItemController<ServerConfig, ServerConfigForm> {

    static {
        // Runs once, at class initialization, so the "role" searcher backed by RoleServiceImpl is
        // registered before any request reaches this controller, however many instances get built.
        SearchEntityApi.registerSearch("role", new SearcherInfo("role", RoleServiceImpl.class));
    }


    // This is the only constructor, so Spring injects the WebContext through it, and the context
    // is passed to ApplicationContext.
    public ServerController(WebContext context) {
        super(context);
    }

    @WithRole("ROLE_ADMIN")
    @Override
    public ResponseEntity<List<ServerConfigForm>> get(final Long from, final Integer limit, final Integer page) {

        getCurrentUser();
        // Calling ListItemController.super reaches the interface's default listing, with from,
        // limit and page passed unchanged.
        return ListItemController.super.get(from, limit, page);
    }

    @WithRole("ROLE_ADMIN")
    @Override
    public ResponseEntity<ServerConfigForm> edit(final ServerConfigForm object)
            throws ItemForAddContainsIdException, ItemDoesNotContainsIdValueException,
            UnmodifiedItemSaveAttemptException, ItemNotFoundException {
        // The checked exceptions declared here come from the interface default and pass through
        // unchanged.
        return EditItemController.super.edit(object);
    }

    @WithRole("ROLE_ADMIN")
    @Override
    public ResponseEntity<ServerConfigForm> add(final ServerConfigForm model)
            throws ItemForAddContainsIdException {
        return AddItemController.super.add(model);
    }

    @WithRole("ROLE_ADMIN")
    @Override
    public void delete(final Long id) throws ItemNotUserException, ItemNotFoundException {
        // Deletes one entry by id, with no extra checks beyond the role annotation.
        DeleteItemController.super.delete(id);
    }

    @WithRole("ROLE_ADMIN")
    @Override
    public void deleteItems(final List<Long> ids) throws ItemNotUserException,
            ItemNotFoundException {
        // The whole id list is handed to the interface default in one call.
        DeleteItemController.super.deleteItems(ids);
    }

    // Unlike the other endpoints, this one is not part of an item-controller interface; it answers
    // POST /deassign/{roleId}/{login}.
    @WithRole("ROLE_ADMIN")
    @PostMapping("/deassign/{roleId}/{login}")
    public Boolean deAssign(@PathVariable Long roleId, @PathVariable String login) {
        // RoleServiceImpl is looked up through getBean on each call, and the Boolean it returns
        // becomes the response body.
        return getBean(RoleServiceImpl.class).deAssignRole(roleId, login);
    }

    @WithRole("ROLE_ADMIN")
    @Override
    public GeneratedPojoList fetchForm() {
        // Returns the form description produced by the listing interface.
        return ListItemController.super.fetchForm();
    }

    @WithRole("ROLE_ADMIN")
    @Override
    public Page<Map<String, Object>> fetchData(final MagicRequest request) {
        // The MagicRequest is passed on untouched, and a page of field-name-to-value maps comes
        // back.
        return ListItemController.super.fetchData(request);
    }
}
